/*
 * Shows the shopping cart and runs checkout through to payment. onCreate reads every row of the
 * local Cart table, fetches each row's product over Retrofit, and appends the result to the static
 * cartItems list that the RecyclerView adapter displays. The Next button sends the user to login
 * or profile completion when needed, and otherwise swaps in FinalizeFragment. That fragment builds
 * an Order from cartItems, shows the totals, optionally applies a coupon, posts the order, and
 * starts a ZarinPal payment for the server's order total plus deliveryCost. The fragment reads the
 * activity's static fields, so it relies on onCreate having run first.
 */
package ir.valsanor.fiza.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zarinpal.ewallets.purchase.OnCallbackRequestPaymentListener;
import com.zarinpal.ewallets.purchase.PaymentRequest;
import com.zarinpal.ewallets.purchase.ZarinPal;
import com.google.firebase.analytics.FirebaseAnalytics;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Helpers.OnlineClock;
import ir.valsanor.fiza.Helpers.PersianUtils;
import ir.valsanor.fiza.Models.CartItem;
import ir.valsanor.fiza.Models.Coupon;
import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.Models.Order;
import ir.valsanor.fiza.Models.Product;
import ir.valsanor.fiza.Models.Settings;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.adapters.CartListAdapter;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class Cart extends AppCompatActivity {
    /**
     * Static so the nested FinalizeFragment can read it. Each onCreate replaces it with a fresh
     * list, so it always belongs to the latest Cart instance.
     */
    private static ArrayList<CartItem> cartItems;
    /**
     * Holds the starting value only until FinalizeFragment recomputes it. startPayment adds
     * whatever value it holds at that moment on top of the server's order total.
     */
    private static int deliveryCost = 15000;
    /**
     * Written by updateTotal. FinalizeFragment copies its current text into its own price label.
     */
    public static TextView totalView;
    /**
     * Rebuilt each time FinalizeFragment creates its view, and sent as the payment description.
     */
    private static String orderDescription = "";
    private static FirebaseAnalytics analytics;

    /**
     * Sums each item's getTotal(). For example, items totalling 40000 and 70000 return 110000 and
     * display "110000 تومان". It must only be called after onCreate has assigned cartItems and
     * totalView.
     */
    public static int updateTotal() {
        int total = 0;
        for (CartItem item : cartItems) {
            total += item.getTotal();
        }
        totalView.setText(total + " تومان ");
        return total;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_frame);
        analytics = FirebaseAnalytics.getInstance(this);
        // Final because the request callbacks anchor their error snackbars on it.
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cartRV);
        cartItems = new ArrayList<>();
        // The adapter gets the same list instance, so rows the callbacks add to cartItems appear
        // after the adapter is notified.
        final CartListAdapter adapter = new CartListAdapter(getApplicationContext(), cartItems);
        totalView = (TextView) findViewById(R.id.totalTV);
        Button next = (Button) findViewById(R.id.next);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        // Column 1 is used as the product id, 2 as the quantity, 3 as the variation id and 4 as
        // the attribute, both here and in the loop below.
        Cursor cart = db.queryFirstRow("SELECT * FROM Cart");
        // row values wait here until the matching product response arrives
        final Queue<Integer> quantities = new LinkedList<>();
        final Queue<Long> variationIds = new LinkedList<>();
        final Queue<String> attributes = new LinkedList<>();
        ApiService service = ApiClient.getService();
        // A null or empty cursor sends no requests and leaves the cart empty. The cursor is closed
        // only inside this branch.
        if (cart != null && cart.moveToFirst()) {
            quantities.add(cart.getInt(2));
            variationIds.add(cart.getLong(3));
            attributes.add(cart.getString(4));
            // The first row is handled here and the remaining rows in the loop below. Each row
            // gets its own call and callback.
            final Call<Product> call = service.getProduct(cart.getInt(1));
            call.enqueue(new Callback<Product>() {
                // This row's values, taken off the queues while they hold only this row: the
                // answers can arrive in any order.
                final int quantity = quantities.remove();
                final long variationId = variationIds.remove();
                final String attribute = attributes.remove();

                @Override
                public void onResponse(Call<Product> call, Response<Product> response) {
                    // A non-successful status adds nothing and shows nothing; only onFailure
                    // offers a retry.
                    if (response.isSuccessful()) {
                        // A null attribute makes toString() throw, which the empty catch swallows,
                        // so att stays "".
                        String att = "";
                        try {
                            att = attribute.toString();
                        } catch (Exception e) {

                        }
                        // Items are appended in the order the responses arrive, not in cursor
                        // order.
                        cartItems.add(new CartItem(response.body(), variationId,
                                quantity, att));
                        adapter.notifyItemInserted(adapter.getItemCount());
                    }
                }

                @Override
                public void onFailure(Call<Product> call, Throwable t) {
                    showError();
                    t.printStackTrace();
                }

                // Shows a long snackbar whose action re-sends this row's request.
                private void showError() {
                    Snackbar snackbar = Snackbar.make(recyclerView, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                            .setAction("دوباره", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    retry();
                                }
                            });
                    snackbar.show();
                }

                private void retry() {
                    // A Retrofit Call can run only once, so clone() makes a fresh call with the
                    // same request. Passing this reuses the callback, which keeps the row's stored
                    // quantity, variation and attribute.
                    call.clone().enqueue(this);
                }
            });
            // Each remaining row repeats the same enqueue-and-retry pattern as the first row.
            while (cart.moveToNext()) {
                quantities.add(cart.getInt(2));
                variationIds.add(cart.getLong(3));
                attributes.add(cart.getString(4));
                final Call<Product> callProduct = service.getProduct(cart.getInt(1));
                callProduct.enqueue(new Callback<Product>() {
                    final int quantity = quantities.remove();
                    final long variationId = variationIds.remove();
                    final String attribute = attributes.remove();

                    @Override
                    public void onResponse(Call<Product> call, Response<Product> response) {
                        if (response.isSuccessful()) {
                            String att = "";
                            try {
                                att = attribute.toString();
                            } catch (Exception e) {

                            }
                            cartItems.add(new CartItem(response.body()
                                    , variationId,
                                    quantity, att));
                            adapter.notifyItemInserted(adapter.getItemCount());
                        }
                    }

                    @Override
                    public void onFailure(Call<Product> call, Throwable t) {
                        showError();
                        t.printStackTrace();
                    }

                    private void showError() {
                        Snackbar snackbar = Snackbar.make(recyclerView, "خطای اتصال به سرور", Snackbar.LENGTH_LONG)
                                .setAction("دوباره", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        retry();
                                    }
                                });
                        snackbar.show();
                    }

                    private void retry() {
                        callProduct.clone().enqueue(this);
                    }
                });
            }
            // Safe to close here because each callback already copied its values from the queues
            // when it was created.
            cart.close();
        }
        db.close();

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty cart the button does nothing.
                if (cartItems.size() != 0) {
                    if (Customer.getLoggedInCustomer(getApplication()) == null) {
                        Toast.makeText(Cart.this, "قبل از تکمیل خرید باید وارد حساب کاربری شوید.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Cart.this, LoginActivity.class);
                        startActivity(intent);
                    } else if (Customer.getLoggedInCustomer(getApplication()).getShipping().getPostcode().length() < 1) {
                        Toast.makeText(Cart.this, "قبل از تکمیل خرید باید اطلاعات خود را تکمیل کنید.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Cart.this, UserInfo.class);
                        startActivity(intent);
                    } else {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // Added to the back stack so Back returns to the cart list.
                        transaction.replace(R.id.cart_container, new FinalizeFragment(), "FinalizeBuy");
                        transaction.addToBackStack("FinalizeBuy");
                        transaction.commit();
                    }
                }
            }
        });
    }

    /**
     * Static nested fragment with no state of its own beyond its views. It works from Cart's
     * static cartItems, totalView, deliveryCost, orderDescription and analytics.
     */
    public static class FinalizeFragment extends android.support.v4.app.Fragment {
        /**
         * progressBar and finalizationView are swapped by showProgress while the order request
         * runs.
         */
        View progressBar;
        View finalizationView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Clears whatever the container already shows before the review layout is inflated.
            if (container != null) {
                container.removeAllViews();
            }
            // Without a logged-in customer it finishes the hosting activity and opens
            // LoginActivity.
            if (Customer.getLoggedInCustomer(getActivity()) == null) {
                getActivity().finish();
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
            View view = inflater.inflate(R.layout.final_review_fragment, container, false);
            progressBar = view.findViewById(R.id.progressBar);
            finalizationView = view.findViewById(R.id.productFinalizationView);
            // Built once per view and captured by both the send handler and the coupon handler. A
            // validated coupon changes this same object before it is sent.
            final Order order = new Order();
            order.setCustomer_id((int) Customer.getLoggedInCustomer(getActivity()).getId());
            ArrayList<Order.line_item> line_items = new ArrayList<>();
            // The description starts with the buyer's first and last name on one line. Each cart
            // item then adds its own block.
            orderDescription = "خریدار: ".concat(Customer.getLoggedInCustomer(getActivity()).getFirst_name() + " ").concat(Customer.getLoggedInCustomer(getActivity()).getLast_name() + " \n");
            for (CartItem item : cartItems) {
                Order.line_item lineItem = new Order.line_item();
                lineItem.setProduct_id((int) item.getItem().getId());
                lineItem.setQuantity(item.getCount());
                lineItem.setPrice(item.getItem().getPrice());
                // Subtotal and total start equal. calculateDiscount later lowers only the total.
                lineItem.setSubtotal(String.valueOf(item.getTotal()));
                lineItem.setTotal(lineItem.getSubtotal());
                // -1 marks an item without a variation, so no variation id is set for it.
                if (item.getVarID() != -1) {
                    lineItem.setVariation_id((int) item.getVarID());
                }
                line_items.add(lineItem);
                // Each item adds its name, count, size attribute and its "url_orginal" meta value,
                // separated by newlines.
                orderDescription = orderDescription.
                        concat(item.getItem().getName() + "\n").
                        concat(" تعداد:" + item.getCount() + "\n")
                        .concat(" سایز: " + item.getAtt() + "\n")
                        .concat(" لینک: " + item.getItem().getMetaByKey("url_orginal") + "\n\n");
            }
            order.setLine_items(line_items);
            order.setShipping(Customer.getLoggedInCustomer(getActivity()).getShipping());
            order.setBilling(Customer.getLoggedInCustomer(getActivity()).getBilling());
            // Attaches a single meta entry with key AppVersion and value "25" to the order.
            Product.meta appVersion = new Product.meta();
            appVersion.setKey("AppVersion");
            appVersion.setValue("25");
            ArrayList<Product.meta> metas = new ArrayList<Product.meta>();
            metas.add(appVersion);
            order.setMeta_data(metas);

            //set views
            TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
            nameTV.setText(Customer.getLoggedInCustomer(getActivity()).getFirst_name());
            TextView lastnameTV = (TextView) view.findViewById(R.id.lastnameTV);
            lastnameTV.setText(Customer.getLoggedInCustomer(getActivity()).getLast_name());
            TextView AddressTV = (TextView) view.findViewById(R.id.AddressTV);
            AddressTV.setText(Customer.getLoggedInCustomer(getActivity()).getShipping().getAddress_1());
            TextView TotalPriceTV = (TextView) view.findViewById(R.id.TotalPriceTV);
            // Reuses the text updateTotal last wrote into totalView, converted to Persian digits.
            TotalPriceTV.setText(PersianUtils.toPersianDigits(String.valueOf(totalView.getText())));
            TextView DeliveryPriceTV = (TextView) view.findViewById(R.id.DeliveryPriceTV);
            // Delivery is free only when the items total is strictly above 100000. A total of
            // 100000 still pays the cost from saved Settings; 100001 pays 0.
            if (updateTotal() > 100000)
                deliveryCost = 0;
            else
                deliveryCost = Settings.loadSettings(getContext()).getPostCost();
            DeliveryPriceTV.setText(PersianUtils.toPersianDigits(String.valueOf(deliveryCost)) + " تومان ");
            final TextView TotalPayTV = (TextView) view.findViewById(R.id.TotalPayTV);
            // Amount due is the items total plus deliveryCost, for example 90000 + 15000 = 105000.
            TotalPayTV.setText(PersianUtils.toPersianDigits(String.valueOf(updateTotal() + deliveryCost)) + " تومان ");
            final TextView offAmountView = (TextView) view.findViewById(R.id.offAmount);
            final Button button = (Button) view.findViewById(R.id.sendOrder);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApiService service = ApiClient.getService();
                    // A new call is made on each click, so it sends whatever coupon lines the
                    // order holds at that moment.
                    final Call<Order> call = service.createOrder(order);
                    showProgress(true);
                    Bundle bundle = new Bundle();
                    // Logs a checkout_progress event whose "aclid" parameter carries the
                    // customer's email.
                    bundle.putString("aclid", Customer.getLoggedInCustomer(getActivity()).getEmail());
                    analytics.logEvent("checkout_progress", bundle);
                    call.enqueue(new Callback<Order>() {
                        @Override
                        public void onResponse(Call<Order> call, Response<Order> response) {
                            if (response.isSuccessful()) {
                                // Stored in PaymentResult's static field, where startPayment reads
                                // its total.
                                PaymentResult.currentOrder = response.body();
                                Log.d("Order", PaymentResult.currentOrder.getTotal());
                                // The progress view is hidden only on success. On failure it stays
                                // up while the retry snackbar is shown.
                                showProgress(false);
                                Log.d("CART", orderDescription);
                                startPayment();
                            }
                            // An error status offers the same retry as a failed connection.
                            else
                                showError();
                        }

                        @Override
                        public void onFailure(Call<Order> call, Throwable t) {
                            showError();
                            t.printStackTrace();
                        }

                        // An indefinite snackbar, so it stays until the user taps retry or
                        // dismisses it.
                        private void showError() {
                            Snackbar snackbar = Snackbar.make(finalizationView, "خطای اتصال به سرور", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("دوباره", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            retry();
                                        }
                                    });
                            snackbar.show();
                        }

                        private void retry() {
                            // Clones the call, because a Call runs only once, and re-sends the
                            // same order with this same callback.
                            call.clone().enqueue(this);
                        }
                    });
                }
            });

            View changeInfo = view.findViewById(R.id.btn_change_info);
            changeInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), UserInfo.class);
                    startActivity(intent);
                }
            });
            //coupon
            final EditText couponCode = (EditText) view.findViewById(R.id.couponCode);
            View validateCoupon = view.findViewById(R.id.validateCoupon);
            validateCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty code field sends no request.
                    if (couponCode.getText().length() > 0) {
                        // Sending is disabled while the coupon check runs. Both callbacks turn it
                        // back on.
                        button.setEnabled(false);
                        ApiClient.getService().getCoupons(couponCode.getText().toString()).enqueue(new Callback<ArrayList<Coupon>>() {
                            @Override
                            public void onResponse(Call<ArrayList<Coupon>> call, Response<ArrayList<Coupon>> response) {
                                button.setEnabled(true);
                                if (response.isSuccessful()) {
                                    ArrayList<Coupon> body = response.body();
                                    ArrayList<Order.coupon_line> couponLines = new ArrayList<>();
                                    // An empty result shows no message. Only the first returned
                                    // coupon is used.
                                    if (body.size() > 0) {
                                        Coupon coupon = body.get(0);
                                        int discountValue = 0;
                                        // Milliseconds between the coupon's expiry and the time
                                        // from OnlineClock. A positive value means the coupon has
                                        // not expired.
                                        long validTime = (coupon.getDate_expires_gmt().getTime() -
                                                OnlineClock.getOnlineDate(getActivity(), "").getTime());
                                        // A usage limit of 0 means unlimited. Otherwise the count
                                        // must be below the limit: with limit 5 and count 5 the
                                        // coupon is rejected.
                                        if (validTime > 0
                                                && (coupon.getUsage_limit() > coupon.getUsage_count() || coupon.getUsage_limit() == 0)) {
                                            // calculateDiscount also rewrites the line totals
                                            // inside order. The int cast drops the fractional part
                                            // of the float.
                                            discountValue = (int) calculateDiscount(coupon, order);
                                            offAmountView.setText(PersianUtils.toPersianDigits(String.valueOf(discountValue)) + " تومان");
                                            // For example, total 90000 + delivery 15000 - discount
                                            // 9000 gives 96000.
                                            TotalPayTV.setText(PersianUtils.toPersianDigits(String.valueOf(updateTotal() + deliveryCost - discountValue)) + " تومان ");
                                            Order.coupon_line couponLine = new Order.coupon_line();
                                            couponLine.setCode(coupon.getCode());
                                            couponLines.add(couponLine);
                                            // Replaces any earlier coupon lines with a list
                                            // holding only this coupon.
                                            order.setCoupon_lines(couponLines);
                                        } else {
                                            Toast.makeText(getContext(), "قابل مصرف نمیباشد", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getContext(), "مجددا تلاش کنید", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ArrayList<Coupon>> call, Throwable t) {
                                Toast.makeText(getContext(), "مجددا تلاش کنید", Toast.LENGTH_LONG).show();
                                t.printStackTrace();
                                button.setEnabled(true);
                            }
                        });
                    }
                }
            });
            View youAcceptTV = view.findViewById(R.id.youaccepttv);
            // Opens a dialog showing the purchase terms from R.string.agreement.
            youAcceptTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.support.v7.app.AlertDialog.Builder builder;
                    // From API 21 the dialog uses the Material alert theme; older devices use the
                    // default builder theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    }
                    builder.setTitle("شرایط خرید").setMessage(R.string.agreement)
                            .setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });
            return view;
        }

        private void startPayment() {
            ZarinPal purchase = ZarinPal.getPurchase(getContext());

            PaymentRequest data = ZarinPal.getPaymentRequest();
            data.setMerchantID("MERCHANT_ID_PLACEHOLDER");
            // The amount is the server's order total plus deliveryCost. Long.parseLong requires
            // that total to be a whole-number string.
            data.setAmount(Long.parseLong(PaymentResult.currentOrder.getTotal()) + deliveryCost);
            data.setDescription(orderDescription.concat(" \n خرید از اندروید"));
            data.setCallbackURL("fizapp://app");
            data.setEmail(Customer.getLoggedInCustomer(getActivity()).getEmail());
            purchase.startPayment(data, new OnCallbackRequestPaymentListener() {
                @Override
                public void onCallbackResultPaymentRequest(int status, String authority, Uri uri, Intent intent) {
                    // 100 is the only result code handled as a successful payment
                    if (status == 100) {
                        // Starts the intent the library hands back for a successful request.
                        FinalizeFragment.this.startActivity(intent);
                    } else {
                        Log.d("Payment", "Your Payment is Failure :( ");
                        Toast.makeText(getContext(), "Your Payment Failure :(", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Returns the discount amount and writes discounted totals into the order's line items.
         * Discount types other than percent and fixed_cart leave the order unchanged and return 0.
         */
        private float calculateDiscount(Coupon coupon, Order order) {
            float discount = 0;
            switch (coupon.getDiscount_type()) {
                case "percent":
                    // Each line's discount is subtotal × amount / 100, which is briefly stored in
                    // the total field and added to discount. For example, subtotal 50000 with
                    // amount "10" gives a discount of 5000 and a total of 45000.
                    for (Order.line_item item :
                            order.getLine_items()) {
                        item.setTotal(String.valueOf(
                                Float.parseFloat(item.getSubtotal()) *
                                        (Float.parseFloat(coupon.getAmount())) / 100));
                        discount += Float.parseFloat(item.getTotal());
                        // Each total then becomes its subtotal less that discount.
                        item.setTotal(String.valueOf(Float.parseFloat(item.getSubtotal()) - Float.parseFloat(item.getTotal())));
                    }
                    break;
                case "fixed_cart":
                    boolean apply = false;
                    float amount = Float.parseFloat(coupon.getAmount());
                    for (Order.line_item item :
                            order.getLine_items()) {
                        // The whole amount goes to the first line whose subtotal covers it. For
                        // example, an amount of 30000 over lines of 20000 and 50000 leaves the
                        // second line's total at 20000 and a discount of 30000.
                        if (Float.parseFloat(item.getSubtotal()) >= amount) {
                            apply = true;
                            item.setTotal(String.valueOf(
                                    (Float.parseFloat(item.getSubtotal()) - amount)));
                            discount += amount;
                            break;
                        }
                    }
                    // If no single line covers the amount, it is split evenly across all lines.
                    // For example, 30000 over lines of 20000 and 25000 takes 15000 from each,
                    // leaving totals of 5000 and 10000.
                    if (!apply) {
                        discount = 0;
                        amount = amount / order.getLine_items().size();
                        for (Order.line_item item :
                                order.getLine_items()) {
                            item.setTotal(String.valueOf(
                                    (Float.parseFloat(item.getSubtotal()) - amount)));
                            discount += amount;
                        }
                    }
                    break;
            }

            return discount;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        private void showProgress(final boolean show) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                finalizationView.setVisibility(show ? View.GONE : View.VISIBLE);
                finalizationView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finalizationView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                progressBar.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                finalizationView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }
    }
}
