/*
 * Handles the return from the ZarinPal payment page. onCreate hands the return link's data to the
 * library's verification, and a failed payment shows a message at once. On success, markOrderPaid
 * empties the local cart and sends currentOrder back to the store as paid and processing. It then
 * adds a note with the reference id, and whichever way each request ends, showPaid prints the
 * order id and the reference id. currentOrder must be set before this screen opens, because both
 * steps after a success read it.
 */
package ir.valsanor.fiza.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zarinpal.ewallets.purchase.OnCallbackVerificationPaymentListener;
import com.zarinpal.ewallets.purchase.PaymentRequest;
import com.zarinpal.ewallets.purchase.ZarinPal;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Order;
import ir.valsanor.fiza.Models.OrderNote;
import ir.valsanor.fiza.R;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Opened by the payment's "fizapp://app" return link. Verifies the payment and, when it went
 * through, marks currentOrder paid and notes the reference id on it.
 */
public class PaymentResult extends AppCompatActivity {

    /**
     * Set by Cart before the payment starts.
     */
    public static Order currentOrder;

    /**
     * Both views are updated from the verification and network callbacks, not from onCreate
     * itself.
     */
    private TextView resultTV;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_result);

        resultTV = (TextView) findViewById(R.id.resultTV);
        progressBar = findViewById(R.id.progressBar);

        // The return link's URI is handed to the library, which reports success, the reference id
        // and the payment request through the listener.
        ZarinPal.getPurchase(this).verificationPayment(getIntent().getData(), new OnCallbackVerificationPaymentListener() {
            @Override
            public void onCallbackResultVerificationPayment(boolean isPaymentSuccess, String refID, PaymentRequest paymentRequest) {
                if (isPaymentSuccess) {
                    markOrderPaid(refID);
                } else {
                    progressBar.setVisibility(View.GONE);
                    resultTV.setText("پرداخت انجام نشد. اگر مبلغی از حساب شما کم شده است، به حساب شما باز می‌گردد.");
                }
            }
        });
    }

    private void markOrderPaid(final String refID) {
        // Paid items leave the cart.
        DatabaseHelper dh = new DatabaseHelper(this);
        // The cart is emptied before the store is told, so it is cleared even if the update
        // request fails.
        dh.executeSafely("DELETE FROM Cart");
        dh.close();
        // Both values go out in the update below; the static order is changed in place, so it
        // reads as paid even if the request fails.
        currentOrder.setSet_paid(true);
        currentOrder.setStatus("processing");
        final ApiService service = ApiClient.getService();
        service.updateOrder(currentOrder.getId(), currentOrder).enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                OrderNote note = new OrderNote();
                note.setNote("پرداخت موفق، کد پیگیری: " + refID);
                note.setCustomer_note(false);
                // onResponse runs for any HTTP status, so the note is sent after every update that
                // got an answer, whatever its status code.
                service.addOrderNote(currentOrder.getId(), note).enqueue(new Callback<OrderNote>() {
                    @Override
                    public void onResponse(Call<OrderNote> call, Response<OrderNote> response) {
                        showPaid(refID);
                    }

                    @Override
                    public void onFailure(Call<OrderNote> call, Throwable t) {
                        t.printStackTrace();
                        // A failed note request still ends on the paid view.
                        showPaid(refID);
                    }
                });
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                t.printStackTrace();
                // If the update gets no answer, no note is attempted and the paid view shows at
                // once.
                showPaid(refID);
            }
        });
    }

    /**
     * The payment went through, so the reference id is shown whatever the store answered.
     */
    private void showPaid(String refID) {
        progressBar.setVisibility(View.GONE);
        // The order id and the reference id each go on their own line below the success text.
        resultTV.setText("پرداخت با موفقیت انجام شد.\nشماره سفارش: " + currentOrder.getId() + "\nکد پیگیری: " + refID);
    }
}
