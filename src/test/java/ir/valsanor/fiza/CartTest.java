/*
 * Checks the cart screen against rows written straight into the Cart table. Each test inserts rows
 * through DatabaseHelper, builds the Cart activity with Robolectric, and waits until its
 * RecyclerView holds the expected number of items. It then clicks buttons on rows found by their
 * shown name. After each click it reads both the screen and the stored counts, so the list, the
 * row texts, Cart.totalView and the table must all change together. The "next" test changes the
 * login in the "Credentials" preferences between clicks on one open activity.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import ir.valsanor.fiza.Activities.Cart;
import ir.valsanor.fiza.Activities.LoginActivity;
import ir.valsanor.fiza.Activities.UserInfo;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.CartItem;
import ir.valsanor.fiza.Models.Product;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The cart screen over the Cart table. */
public class CartTest extends Harness {
    /**
     * Suffix, spaces included, that follows every price text asserted here; expected strings are
     * the number followed by exactly this.
     */
    private static final String TOMAN = " تومان ";

    /** Adds rows as ProductDetails does: with a size, or without one. */
    private static void addRows(String... rows) {
        // A row with a comma fills item_id, varid and att, so "1001,2001,'S'" inserts
        // (1001,2001,'S'). A plain "1002" fills only item_id and leaves the other columns, count
        // included, to the table's defaults. Text values must arrive already quoted as SQL
        // literals.
        DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (String row : rows)
            dh.executeSafely(row.contains(",") ? "Insert into Cart (item_id,varid,att) VALUES (" + row + ")"
                    : "Insert into Cart (item_id) VALUES (" + row + ")");
        dh.close();
    }

    /** item_id -> stored count, as "1001:2 1002:1" in row order. */
    private static String storedCounts() {
        DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // queryFirstRow is used as giving a cursor already on its first row, or null when there
        // are none. So the do-while reads before it moves, and an empty table yields "", as
        // deleteRemovesTheRow expects.
        Cursor c = dh.queryFirstRow("SELECT item_id, count FROM Cart ORDER BY id");
        StringBuilder s = new StringBuilder();
        if (c != null) {
            do {
                // The separator goes only between entries, giving "1001:2 1002:1" and never a
                // leading space.
                s.append(s.length() == 0 ? "" : " ").append(c.getInt(0)).append(':').append(c.getInt(1));
            } while (c.moveToNext());
            c.close();
        }
        dh.close();
        return s.toString();
    }

    private static Cart openCart(int rows) {
        Cart cart = Robolectric.buildActivity(Cart.class).setup().get();
        RecyclerView rv = cart.findViewById(R.id.cartRV);
        // Item count fills in as the store's answers arrive. With rows 0 the condition holds at
        // once, but it still needs an adapter to be set.
        waitFor(() -> rv.getAdapter().getItemCount() == rows);
        // Gives the answers that follow the list, such as prices and totals, time to land before
        // assertions read them.
        settle();
        return cart;
    }

    private static View row(Cart cart, String name) {
        RecyclerView rv = cart.findViewById(R.id.cartRV);
        // Only rows currently attached as children are searched, so a row scrolled out of view is
        // not found and fails the test.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text(rv.getChildAt(i), R.id.itemName).equals(name))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(Cart cart, String name, int button) {
        row(cart, name).findViewById(button).performClick();
        // Lets the click's database write and total update finish before the caller asserts.
        settle();
    }

    private void logIn(long id) {
        // Writes the customer with this id from the store's list into preferences; an unknown id
        // writes nothing. commit is synchronous, so the next click sees it.
        for (JsonElement c : store.customers)
            if (c.getAsJsonObject().get("id").getAsLong() == id)
                RuntimeEnvironment.getApplication().getSharedPreferences("Credentials", Context.MODE_PRIVATE)
                        .edit().putString("customer", c.toString()).commit();
    }

    @Test
    public void plusChangesCountAndTotals() {
        addRows("1001,2001,'S'", "1002");
        Cart cart = openCart(2);
        View shirt = row(cart, "Oxford Shirt");
        assertEquals("S", text(shirt, R.id.itemAtt));
        // Only the row stored with an att shows the attribute view; the sizeless row hides it.
        assertEquals(View.GONE, row(cart, "Linen Shirt").findViewById(R.id.itemAtt).getVisibility());
        assertEquals("120000" + TOMAN, text(shirt, R.id.itemPrice));
        ImageView image = shirt.findViewById(R.id.ItemImage);
        // Picasso hands finished images over in batches on a delay, so the clock has to move.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return image.getDrawable() != null;
        });
        // 215000 is the shirt's 120000 plus the other row's 95000.
        assertEquals("215000" + TOMAN, Cart.totalView.getText().toString());

        click(cart, "Oxford Shirt", R.id.btn_inc);
        assertEquals("2", text(row(cart, "Oxford Shirt"), R.id.itemCount));
        // The line total is 120000 × 2 printed as a double, hence "240000.0", while the cart total
        // prints with no decimal part.
        assertEquals("240000.0" + TOMAN, text(row(cart, "Oxford Shirt"), R.id.totalPrice));
        // 240000 + 95000 = 335000.
        assertEquals("335000" + TOMAN, Cart.totalView.getText().toString());
        assertEquals("1001:2 1002:1", storedCounts());
    }

    @Test
    public void countStaysWithinOneToFifteen() {
        addRows("1001,2001,'S'", "1002");
        DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Starts the first row at the top of the allowed range so the plus click has no room.
        dh.executeSafely("UPDATE Cart SET count=15 WHERE item_id=1001");
        dh.close();
        Cart cart = openCart(2);
        click(cart, "Oxford Shirt", R.id.btn_inc);
        click(cart, "Linen Shirt", R.id.btn_dec);
        assertEquals("15", text(row(cart, "Oxford Shirt"), R.id.itemCount));
        assertEquals("1", text(row(cart, "Linen Shirt"), R.id.itemCount));
        // Both boundary clicks left the stored counts unchanged, not just the shown ones.
        assertEquals("1001:15 1002:1", storedCounts());
        click(cart, "Oxford Shirt", R.id.btn_dec);
        assertEquals("14", text(row(cart, "Oxford Shirt"), R.id.itemCount));
        assertEquals("1001:14 1002:1", storedCounts());
        // 14 × 120000 + 95000 = 1775000.
        assertEquals("1775000" + TOMAN, Cart.totalView.getText().toString());
    }

    @Test
    public void deleteRemovesTheRow() {
        addRows("1001,2001,'S'", "1002");
        Cart cart = openCart(2);
        click(cart, "Linen Shirt", R.id.deleteFromCart);
        RecyclerView rv = cart.findViewById(R.id.cartRV);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("1001:1", storedCounts());
        assertEquals("120000" + TOMAN, Cart.totalView.getText().toString());
        click(cart, "Oxford Shirt", R.id.deleteFromCart);
        assertEquals("", storedCounts());
        // An emptied cart shows a zero total rather than leaving the last value.
        assertEquals("0" + TOMAN, Cart.totalView.getText().toString());
    }

    private static String nextFrom(Cart cart) {
        cart.findViewById(R.id.next).performClick();
        settle();
        // getNextStartedActivity consumes the intent, so each call sees only activities started by
        // its own click.
        android.content.Intent started = Shadows.shadowOf(cart).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void nextBranches() {
        Cart empty = openCart(0);
        assertNull(nextFrom(empty));
        // An empty cart neither starts an activity nor opens the finalize step.
        assertNull(empty.getSupportFragmentManager().findFragmentByTag("FinalizeBuy"));

        addRows("1001,2001,'S'");
        Cart cart = openCart(1);
        assertEquals(LoginActivity.class.getName(), nextFrom(cart));
        logIn(8);
        assertEquals(UserInfo.class.getName(), nextFrom(cart));
        // Clears the customer held by Customer before storing customer 7, so the next click is
        // judged on customer 7 alone.
        ir.valsanor.fiza.Models.Customer.setLoggedInCustomer(null);
        logIn(7);
        assertNull(nextFrom(cart));
        Fragment finalize = cart.getSupportFragmentManager().findFragmentByTag("FinalizeBuy");
        assertTrue(finalize instanceof Cart.FinalizeFragment);
        // The finalize step's view is placed inside cart_container.
        assertEquals(R.id.cart_container, ((View) finalize.getView().getParent()).getId());
    }

    @Test
    public void lineTotalIsPriceAfterAppDiscountTimesCount() {
        Gson gson = new Gson();
        // 12.5 × count 4 = 50.
        assertEquals(50.0, new CartItem(gson.fromJson("{\"price\":\"12.5\"}", Product.class), -1, 4, "NULL").getTotal(), 0);
        // app_cost_off 10 takes 10% off: 100000 → 90000, × count 3 = 270000.
        assertEquals(270000.0, new CartItem(gson.fromJson("{\"price\":\"100000\",\"app_cost_off\":10}", Product.class), -1, 3, "NULL").getTotal(), 0);
    }
}
