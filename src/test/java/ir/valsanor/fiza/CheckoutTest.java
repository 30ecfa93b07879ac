/*
 * Drives checkout from the finalize step through to the payment answer. Each test logs in the
 * store's first customer (id 7), refills the Cart table, and opens Cart. It then clicks "next" to
 * reach the FinalizeBuy fragment and reads its totals and coupon results. The orders the store
 * received are checked through store.orders. ZarinPal answers unpaid unless a test switches it, so
 * most flows end on the "Your Payment Failure :(" toast; one test answers paid and follows the
 * returned intent into PaymentResult. reset puts the paid switch back and clears OnlineClock's
 * cached date after every test.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zarinpal.ewallets.purchase.ZarinPal;

import ir.valsanor.fiza.Activities.Cart;
import ir.valsanor.fiza.Activities.PaymentResult;
import ir.valsanor.fiza.Activities.UserInfo;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Helpers.OnlineClock;
import ir.valsanor.fiza.Helpers.PersianUtils;
import ir.valsanor.fiza.Models.Customer;
import ir.valsanor.fiza.Models.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Checkout (Cart.FinalizeFragment) and payment (PaymentResult). */
public class CheckoutTest extends Harness {
    /**
     * Set by openCart and reused by finalizeStep and the assertions, so openCart must run first.
     */
    private Cart cart;

    @After
    public void reset() throws Exception {
        // Tests that never set the switch, such as sendOrder, expect a failed payment.
        ZarinPal.answerPaid(false);
        forgetOnlineClock();
    }

    /** The online clock is cached once per process; null makes it read its saved value again. */
    private static void forgetOnlineClock() throws Exception {
        // The field is private and static, so it is opened with setAccessible and set with a null
        // receiver; renaming it breaks this lookup.
        Field cached = OnlineClock.class.getDeclaredField("onlineDate");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /** Puts rows in the Cart table, opens Cart and waits for its items. */
    private void openCart(String rows, int count) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Clearing first lets a second openCart in one test replace the rows instead of adding to
        // them.
        db.executeSafely("DELETE FROM Cart");
        // rows is a SQL VALUES list of (item_id,count) pairs, e.g. "(1013,1),(1011,1)".
        db.executeSafely("INSERT INTO Cart (item_id,count) VALUES " + rows);
        db.close();
        cart = Robolectric.buildActivity(Cart.class).setup().get();
        RecyclerView list = cart.findViewById(R.id.cartRV);
        // No settle here; finalizeStep settles after its click.
        waitFor(() -> list.getAdapter().getItemCount() == count);
    }

    /** Cart's "next", a customer logged in: the finalize step. */
    private View finalizeStep() {
        cart.findViewById(R.id.next).performClick();
        settle();
        // Returns the fragment's view; with no customer logged in there is no FinalizeBuy fragment
        // and this throws.
        return cart.getSupportFragmentManager().findFragmentByTag("FinalizeBuy").getView();
    }

    private void logInAli() {
        // Sets the customer in memory directly rather than through preferences; entry 0 is the
        // customer whose orders carry customer_id 7.
        Customer.setLoggedInCustomer(new Gson().fromJson(store.customers.get(0), Customer.class));
    }

    private JsonObject last() {
        return store.orders.get(store.orders.size() - 1).getAsJsonObject();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toman(int amount) {
        // Digits become Persian digits before the suffix, matching how the finalize step prints
        // amounts.
        return PersianUtils.toPersianDigits(String.valueOf(amount)) + " تومان ";
    }

    @Test
    public void sendOrder() {
        logInAli();
        openCart("(1013,1),(1011,1)", 2);
        View step = finalizeStep();
        assertEquals("Ali", text(step, R.id.nameTV));
        assertEquals("12 Azadi St", text(step, R.id.AddressTV));
        assertEquals(toman(135000), text(step, R.id.TotalPriceTV));
        // Delivery is free here because 135000 is above 100000, as deliveryIsFreeOnlyAbove100000
        // checks.
        assertEquals(toman(0), text(step, R.id.DeliveryPriceTV));
        assertEquals(toman(135000), text(step, R.id.TotalPayTV));
        step.findViewById(R.id.youaccepttv).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog is dismissed so it does not stay open over the later clicks.
        ShadowDialog.getLatestDialog().dismiss();
        step.findViewById(R.id.btn_change_info).performClick();
        // This call consumes the UserInfo start, so the null check at the end sees only starts
        // caused by sending.
        assertEquals(UserInfo.class.getName(),
                Shadows.shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

        int before = store.orders.size();
        step.findViewById(R.id.sendOrder).performClick();
        // The order is posted first; the unpaid answer then ends in this toast.
        waitFor(() -> "Your Payment Failure :(".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, store.orders.size());
        JsonObject sent = last();
        assertEquals(7, sent.get("customer_id").getAsInt());
        assertEquals("135000", sent.get("total").getAsString());
        assertEquals(2, sent.getAsJsonArray("line_items").size());
        for (String product : new String[]{"1013", "1011"})
            assertTrue(sent.get("line_items").toString().contains("\"product_id\":" + product + ",\"variation_id\":0,\"quantity\":1"));
        assertEquals("1234567890", sent.getAsJsonObject("shipping").get("postcode").getAsString());
        assertTrue(sent.get("meta_data").toString().contains("\"key\":\"AppVersion\",\"value\":\"25\""));
        // A failed payment starts no further activity.
        assertNull(Shadows.shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void refusedOrderOffersRetry() {
        logInAli();
        openCart("(1012,2)", 1);
        View step = finalizeStep();
        // The store no longer has the product, so it refuses the order with an error status.
        JsonElement product = null;
        for (JsonElement p : store.products)
            if (p.getAsJsonObject().get("id").getAsInt() == 1012)
                product = p;
        // The reference is kept so the same product can be put back before the retry.
        store.products.remove(product);
        int before = store.orders.size();
        step.findViewById(R.id.sendOrder).performClick();
        ArrayList<View> retry = new ArrayList<>();
        waitFor(() -> {
            // findViewsWithText appends matches to the list, so the loop ends once any view with
            // that text appears.
            cart.getWindow().getDecorView().findViewsWithText(retry, "دوباره", View.FIND_VIEWS_WITH_TEXT);
            return !retry.isEmpty();
        });
        // The product returns before the retry so the second attempt gets through to payment.
        store.products.add(product);
        retry.get(0).performClick();
        waitFor(() -> "Your Payment Failure :(".equals(ShadowToast.getTextOfLatestToast()));
        // Only one order is counted, so the refused attempt added none.
        assertEquals(before + 1, store.orders.size());
    }

    @Test
    public void deliveryIsFreeOnlyAbove100000() {
        Settings settings = new Settings();
        // Delivery costs 20000 unless the subtotal passes the free threshold.
        settings.setPostCost(20000);
        settings.saveSettings(RuntimeEnvironment.getApplication());
        logInAli();
        openCart("(1012,4)", 1);
        View step = finalizeStep();
        assertEquals(toman(20000), text(step, R.id.DeliveryPriceTV));
        // Four items make 100000, which is not above 100000, so 100000 + 20000 = 120000 is due.
        assertEquals(toman(120000), text(step, R.id.TotalPayTV));

        openCart("(1012,5)", 1);
        step = finalizeStep();
        // Five items make 125000, above the threshold, so delivery drops to zero.
        assertEquals(toman(0), text(step, R.id.DeliveryPriceTV));
        assertEquals(toman(125000), text(step, R.id.TotalPayTV));
    }

    @Test
    public void couponOutcomes() throws Exception {
        // The coupon expiry is measured against the online clock.
        forgetOnlineClock();
        // With the cache cleared, the clock takes this saved instant, fixing "now" for the coupon
        // expiry checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("OnlineDate", "2024-06-01T00:00:00Z").commit();
        logInAli();
        openCart("(1013,1)", 1);
        View step = finalizeStep();
        // Each case is code, expected toast (null for none), discount text, and amount due. Cases
        // run in order on one step, so later cases see earlier results.
        String[][] cases = {
                // code, toast, discount shown, amount to pay
                {"nope", null, "", toman(105000)},
                {"old5", "قابل مصرف نمیباشد", "", toman(105000)},
                {"once", "قابل مصرف نمیباشد", "", toman(105000)},
                // percent: the lines' subtotals times 10 over 100, summed
                {"off10", null, "۹۰۰۰ تومان", toman(96000)},
                // fixed_cart: 20000 off the first line that covers it
                {"minus20k", null, "۲۰۰۰۰ تومان", toman(85000)},
                // a rejected coupon after an accepted one leaves the accepted one
                {"old5", "قابل مصرف نمیباشد", "۲۰۰۰۰ تومان", toman(85000)},
        };
        for (String[] c : cases) {
            // Resetting makes a null toast mean that this case raised none.
            ShadowToast.reset();
            ((EditText) step.findViewById(R.id.couponCode)).setText(c[0]);
            step.findViewById(R.id.validateCoupon).performClick();
            View send = step.findViewById(R.id.sendOrder);
            // Sending is disabled as soon as validation starts, which shows the check is
            // asynchronous.
            assertFalse(send.isEnabled());
            waitFor(send::isEnabled);
            // The code is the assertion message, naming the failing case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(c[0], c[2], text(step, R.id.offAmount));
            assertEquals(c[0], c[3], text(step, R.id.TotalPayTV));
        }
        step.findViewById(R.id.sendOrder).performClick();
        waitFor(() -> "Your Payment Failure :(".equals(ShadowToast.getTextOfLatestToast()));
        // Only the last accepted coupon travels with the order.
        assertEquals("minus20k", last().getAsJsonArray("coupon_lines").get(0).getAsJsonObject().get("code").getAsString());
        // The store reports 70000 for this order.
        assertEquals("70000", last().get("total").getAsString());
    }

    @Test
    public void paidAnswerReachesPaymentResult() {
        ZarinPal.answerPaid(true);
        // Cleared so the id read below comes from this test's order.
        PaymentResult.currentOrder = null;
        logInAli();
        openCart("(1012,2)", 1);
        finalizeStep().findViewById(R.id.sendOrder).performClick();
        // peek waits without consuming the intent; the next line takes it.
        waitFor(() -> Shadows.shadowOf(cart).peekNextStartedActivity() != null);
        Intent back = Shadows.shadowOf(cart).getNextStartedActivity();
        assertEquals("fizapp", back.getData().getScheme());
        // Resolving through the package manager checks that the "fizapp" return intent reaches
        // PaymentResult.
        assertEquals(PaymentResult.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(back, 0).activityInfo.name);
        long id = PaymentResult.currentOrder.getId();
        // The order stays pending until PaymentResult handles the answer.
        assertEquals("pending", last().get("status").getAsString());

        View result = Robolectric.buildActivity(PaymentResult.class, back).setup().get().getWindow().getDecorView();
        // Waits for the result text holding the phrase that precedes the reference id.
        waitFor(() -> text(result, R.id.resultTV).contains("کد پیگیری"));
        assertEquals("processing", last().get("status").getAsString());
        // store.notes is keyed by the order id as text; the first note's last word is taken as the
        // payment reference.
        String note = store.notes.getAsJsonArray(String.valueOf(id)).get(0).getAsJsonObject().get("note").getAsString();
        String refId = note.substring(note.lastIndexOf(' ') + 1);
        assertTrue(refId.matches("\\d+"));
        // The reference shown to the user must be the one written to the store's note.
        assertTrue(text(result, R.id.resultTV).endsWith(refId));
        // The paid items leave the cart.
        assertEquals(0, new DatabaseHelper(cart).queryFirstRow("SELECT count(*) FROM Cart").getInt(0));
    }
}
