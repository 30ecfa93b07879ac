/*
 * Declares the store's HTTP endpoints for Retrofit. Relative paths resolve against the
 * wp-json/wc/v2/ base URL, while absolute URLs reach the api/ endpoints; ApiClient's host rewrite
 * then sends both to the configured store. Gson parses JSON answers into model types, and three
 * methods return the raw body instead.
 */
package ir.valsanor.fiza.api;

import android.support.v4.util.ArrayMap;

import ir.valsanor.fiza.Models.Brand;
import ir.valsanor.fiza.Models.Contacts;
import ir.valsanor.fiza.Models.Coupon;
import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.Models.LoginUser;
import ir.valsanor.fiza.Models.Order;
import ir.valsanor.fiza.Models.OrderNote;
import ir.valsanor.fiza.Models.Product;
import ir.valsanor.fiza.Models.Settings;
import ir.valsanor.fiza.Models.Slide;
import ir.valsanor.fiza.api.model.CookieValidation;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {


    /**
     * The raw body is returned unparsed, so callers read the nonce from it themselves.
     */
    @GET("https://www.store.example/api/get_nonce/?controller=user&method=register")
    Call<ResponseBody> fetchRegisterNonce();

    // The form fields travel in the body of a POST, so the password stays out of the URL.
    @FormUrlEncoded
    @POST("https://www.store.example/api/user/register/?notify=both")
    Call<ResponseBody> registerUser(
            @Query("username") String username,
            @Query("display_name") String first_name,
            @Query("email") String email,
            @Field("user_pass") String password,
            @Query("nonce") String nonce);

    /**
     * The fixed status=publish comes first, then each filters entry as its own query, then page;
     * filters {category=7} and page 2 give products?status=publish&category=7&page=2.
     */
    @GET("products?status=publish")
    Call<ArrayList<Product>> getProducts(@QueryMap ArrayMap<String, String> filters, @Query("page") int page);

    @GET("products/{id}")
    Call<Product> getProduct(@Path("id") long productId);

    /**
     * This host has no www prefix, but the host rewrite replaces it like any other.
     */
    @GET("https://store.example/api/user/validate_auth_cookie/")
    Call<CookieValidation> validateAuthCookie(@Query("cookie") String cookie);

    @GET("customers/{id}")
    Call<Customer> getCustomer(@Path("id") long customerId);

    @PUT("customers/{id}")
    Call<Customer> updateCustomer(@Path("id") long customerId, @Body Customer customer);

    @POST("orders")
    Call<Order> createOrder(@Body Order order);

    @PUT("orders/{id}")
    Call<Order> updateOrder(@Path("id") long orderId, @Body Order order);

    @POST("orders/{id}/notes")
    Call<OrderNote> addOrderNote(@Path("id") long orderId, @Body OrderNote note);

    @GET("orders")
    Call<ArrayList<Order>> getOrders(@Query("customer") long customerId, @Query("_query") String _query, @Query("page") int page);

    @GET("products/")
    Call<ArrayList<Product>> getProductBySlug(@Query("slug") String slug);

    @GET("appsettings")
    @Headers("Cache-Control: max-age=0")
    Call<Settings> getSettings();

    @GET("slides")
    Call<ArrayList<Slide>> getSlides(@Query("name") String name);

    @GET("coupons")
    Call<ArrayList<Coupon>> getCoupons(@Query("code") String code);

    @POST("contacts")
    Call<ResponseBody> sendContact(@Body Contacts contact);

    @FormUrlEncoded
    @POST
    Call<LoginUser> loginUser(@Url String url,
                             @Query("username") String username,
                             @Field("password") String password);

    /**
     * per_page=1 limits the answer to at most one matching term.
     */
    @GET("products/attributes/2/terms?per_page=1")
    Call<ArrayList<Brand>> searchBrands(@Query("search") String _query);
}
