package ir.valsanor.fiza;

import static org.junit.Assert.fail;

import ir.valsanor.fiza.Models.Customer;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import store.StoreServer;

/** Starts a fresh store stand-in for each test and waits for the app's network answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected StoreServer store;
    private HttpServer failing;

    static {
        // Retrofit posts its callbacks to the main thread only on a Dalvik VM, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void startStore() {
        store = StoreServer.start();
        Customer.setLoggedInCustomer(null);
    }

    @After
    public void stopFailing() {
        if (failing != null)
            failing.stop(0);
    }

    /** The app's next request gets a 503 from another local server; the ones after it reach the store again. */
    protected void failNextRequest() throws IOException {
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            System.setProperty("store.url", store.url);
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("store.url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
    }

    /** Runs the main looper until the condition holds (network callbacks arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Binds position first, then position then, to one row, as a scrolled list reuses it; returns its old price. */
    @SuppressWarnings("unchecked")
    public static String oldPriceOfReusedRow(RecyclerView list, int first, int then) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(first));
        adapter.bindViewHolder(row, first);
        adapter.bindViewHolder(row, then);
        return ((TextView) row.itemView.findViewById(R.id.oldPrice)).getText().toString();
    }

    /** Binds position first to a row and lets its picture load, then binds position then; returns the row's picture. */
    @SuppressWarnings("unchecked")
    public static Drawable pictureOfReusedRow(RecyclerView list, int first, int then) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(first));
        adapter.bindViewHolder(row, first);
        ImageView image = row.itemView.findViewById(R.id.image);
        // Picasso hands finished images over in batches on a delay, so the clock has to move.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return image.getDrawable() != null;
        });
        adapter.bindViewHolder(row, then);
        return image.getDrawable();
    }

    /** Lets pending network answers arrive when there is nothing to wait for. */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
