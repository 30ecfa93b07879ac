/*
 * Builds one shared Retrofit instance for the store's REST API and hands out ApiService proxies
 * from it. Every call passes through three OkHttp interceptors in the order they are added: a
 * retry wrapper, a rewrite onto the host from storeUrl, and a Basic Authorization header. Gson
 * parses responses leniently, and connect, read and write timeouts are each two minutes.
 */
package ir.valsanor.fiza.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Created on the first getService call and then reused; it stays null if building the client
     * throws, so a later call tries again.
     */
    private static Retrofit retrofit = null;

    public static ApiService getService() {
        if (retrofit == null) {
            // Lenient Gson accepts loosely formed JSON instead of failing the parse.
            Gson gson = new GsonBuilder().setLenient().create();
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://www.store.example/wp-json/wc/v2/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(buildHttpClient()).build();
        }
        // Each call returns a new proxy from the cached Retrofit, so all proxies share one client,
        // converter and base URL.
        return retrofit.create(ApiService.class);
    }

    /**
     * The store's address, a setting: the system property "store.url", by default the address above.
     * The second interceptor sends every request, the absolute api/ ones too, to its scheme, host and port.
     */
    private static HttpUrl storeUrl() {
        return HttpUrl.get(System.getProperty("store.url", "https://www.store.example/"));
    }

    private static OkHttpClient buildHttpClient() {
        try {

            // Both interceptors retry the request once when the first attempt fails.
            return new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = null;
                    try {


                        Request originalRequest = chain.request();
                        Request.Builder requestBuilder = originalRequest.newBuilder();
                        Request request = requestBuilder.build();
                        // Sends an unchanged copy of the request down the chain; any exception, an
                        // IOException included, moves control to the catch.
                        originalResponse = chain.proceed(request);

                    } catch (Exception e) {
                        Request originalRequest = chain.request();
                        Request.Builder requestBuilder = originalRequest.newBuilder();
                        Request request = requestBuilder.build();
                        // An exception from this second attempt is not caught and reaches the
                        // caller.
                        originalResponse = chain.proceed(request);
                    }
                    return originalResponse;
                }
            }).addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = null;
                    try {


                        Request originalRequest = chain.request();
                        HttpUrl originalHttpUrl = originalRequest.url();

                        HttpUrl url = originalHttpUrl.newBuilder()
                                .scheme(storeUrl().scheme()).host(storeUrl().host()).port(storeUrl().port())
                                .build();

                        Request.Builder requestBuilder =
                                originalRequest.newBuilder().url(url);

                        Request request = requestBuilder.build();

                        originalResponse = chain.proceed(request);

                    } catch (Exception e) {
                        Request originalRequest = chain.request();
                        HttpUrl originalHttpUrl = originalRequest.url();

                        // The rewrite is redone from scratch, so an error from storeUrl, such as a
                        // malformed store.url, is thrown again here.
                        HttpUrl url = originalHttpUrl.newBuilder()
                                .scheme(storeUrl().scheme()).host(storeUrl().host()).port(storeUrl().port())
                                .build();

                        Request.Builder requestBuilder =
                                originalRequest.newBuilder().url(url);

                        Request request = requestBuilder.build();

                        originalResponse = chain.proceed(request);
                    }
                    return originalResponse;
                }
            }).addInterceptor(new BasicAuthInterceptor("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"))
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            // A build failure is printed and rethrown unchecked, so getService fails and leaves
            // retrofit null.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }


    /**
     * Added last, this runs after the host rewrite, so the header goes to the rewritten host.
     */
    public static class BasicAuthInterceptor implements Interceptor {

        private String header;

        public BasicAuthInterceptor(String user, String password) {
            // Computed once, so every request carries the same credentials: "Basic " followed by
            // the Base64 of user, a colon and password.
            header = Credentials.basic(user, password);
        }

        @Override
        public Response intercept(Chain chain) throws IOException {

            // header() replaces any Authorization header already on the request instead of adding
            // a second.
            Request request =
                    chain.request().newBuilder().header("Authorization", header).build();
            return chain.proceed(request);
        }
    }

}
