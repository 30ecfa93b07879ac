/*
 * Robolectric tests cover the push-message handler's notification and the queued app-indexing job.
 * They also cover the contact adapter and upload, CategoriesParser with the Category parcel,
 * PersianUtils and the Coupon expiry. Notifications are read through Robolectric's shadow of the
 * system NotificationManager. The indexing test fills the Indexes table, schedules the job as Home
 * does and then runs its work method by reflection, while the other tests build models with Gson
 * from small JSON literals.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.JobIntentService;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Helpers.PersianUtils;
import ir.valsanor.fiza.Models.CategoriesParser;
import ir.valsanor.fiza.Models.Category;
import ir.valsanor.fiza.Models.Contact;
import ir.valsanor.fiza.Models.Contacts;
import ir.valsanor.fiza.Models.Coupon;
import ir.valsanor.fiza.Services.FCM.AppIndexingUpdateService;
import ir.valsanor.fiza.Services.FCM.MessageHandler;
import ir.valsanor.fiza.adapters.ContactAdapter;
import ir.valsanor.fiza.api.ApiClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import retrofit2.Response;

/** Push message, app indexing and the public pieces (contacts, CategoriesParser). */
public class ServicesTest extends Harness {

    private ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow keeps each notification the app posts, so tests read them back by index.
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messageGivesNotificationOpeningHome() {
        MessageHandler handler = Robolectric.buildService(MessageHandler.class).create().get();
        // The message text becomes the notification text under a fixed title.
        handler.onMessageReceived(new RemoteMessage("سفارش شما ارسال شد"));
        Notification n = notifications().getNotification(0);
        assertEquals("فروشگاه", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("سفارش شما ارسال شد", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the content intent shows that a tap opens Home.
        Intent opens = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void messageWithoutNotificationPostsNothing() {
        MessageHandler handler = Robolectric.buildService(MessageHandler.class).create().get();
        // A message built with null posts nothing, so the count stays zero.
        handler.onMessageReceived(new RemoteMessage(null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void queuedRowsReachIndexInOneUpdateAndTableEmpties() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        // Three rows, one per type; the category row stores the text 'null' as its description.
        for (String row : new String[]{"'product','Shirt','Cotton','u/shirt'", "'brand','Acme','Acme','https://shop.example/brand/acme'",
                "'category','Shoes','null','https://shop.example/product-category/shoes'"}) {
            db.execute("INSERT INTO Indexes (type,name,description,link) VALUES(" + row + ")");
        }
        db.close();

        // Home starts it this way (JobIntentService keeps the scheduler of an earlier test's app).
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // enqueueIndexing leaves a pending job with id 42 whose service is
        // AppIndexingUpdateService.
        AppIndexingUpdateService.enqueueIndexing(app);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AppIndexingUpdateService.class.getName(), jobs.getPendingJob(42).getService().getClassName());

        List<Indexable[]> updates = FirebaseAppIndex.getInstance().updates;
        int before = updates.size();
        // One run of the work sends all queued rows as a single batch.
        runIndexing();
        assertEquals(before + 1, updates.size());
        Indexable[] batch = updates.get(before);
        assertEquals(3, batch.length);
        // Each name is the stored name followed by its type's label, in insertion order.
        assertEquals("Shirt Product,Acme Brand,Shoes Category", batch[0].name + "," + batch[1].name + "," + batch[2].name);
        // A product's text is its description, and its url is the stored link as it is.
        assertEquals("Cotton u/shirt", batch[0].text + " " + batch[0].url);
        // Brands and categories take their slugs from the stored links.
        assertEquals("https://shop.example/brand/acme", batch[1].url);
        assertEquals("https://shop.example/product-category/shoes", batch[2].url);
        db = new DatabaseHelper(app);
        // After the update the queued rows are deleted.
        assertNull(db.queryFirstRow("SELECT * FROM Indexes"));
        db.close();
        // Nothing queued: no update.
        runIndexing();
        // With the table empty the work sends no update, so the count stays one above the start.
        assertEquals(before + 1, updates.size());
    }

    private void runIndexing() throws Exception {
        AppIndexingUpdateService service = Robolectric.buildService(AppIndexingUpdateService.class).create().get();
        // onHandleWork is protected, so it is called by reflection on a created service rather
        // than through the scheduler.
        Method work = AppIndexingUpdateService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
    }

    @Test
    public void tapTogglesContactSelection() {
        Contact contact = new Gson().fromJson("{\"name\":\"Reza\",\"number\":\"0912\"}", Contact.class);
        // A one-item list is bound through onCreateViewHolder and onBindViewHolder on a plain
        // FrameLayout parent.
        ContactAdapter adapter = new ContactAdapter(new ArrayList<>(Arrays.asList(contact)));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ContactAdapter.ContactViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 0);
        CheckBox box = row.itemView.findViewById(R.id.checkbox);
        assertFalse(box.isChecked());
        // Each tap flips both the contact's selected flag and the checkbox; a second tap restores
        // both.
        row.itemView.performClick();
        assertTrue(contact.isSelected());
        assertTrue(box.isChecked());
        row.itemView.performClick();
        assertFalse(contact.isSelected());
        assertFalse(box.isChecked());
    }

    @Test
    public void storeKeepsSentContacts() throws Exception {
        Contact contact = new Gson().fromJson("{\"name\":\"Reza\",\"number\":\"0912\",\"selected\":true}", Contact.class);
        Contacts sent = new Contacts();
        sent.setContacts(new ArrayList<>(Arrays.asList(contact)));
        sent.setInviter("ali");
        sent.setUserID(7);
        // execute sends synchronously, so the store holds the request once it returns.
        Response<?> response = ApiClient.getService().sendContact(sent).execute();
        assertTrue(response.isSuccessful());
        assertEquals(1, store.contacts.size());
        // The stored body equals the Gson tree of the Contacts object, so field names and values
        // match as serialized.
        assertEquals(new Gson().toJsonTree(sent), store.contacts.get(0));
    }

    @Test
    public void categoriesParserAndCategoryParcel() throws Exception {
        ArrayList<Category> list = new CategoriesParser("{\"product_categories\":[{\"id\":15,\"name\":\"مردانه\","
                + "\"slug\":\"men\",\"parent\":0,\"description\":\"d\",\"display\":\"default\",\"count\":4}]}").categoriesParser();
        assertEquals(1, list.size());
        // An empty product_categories array gives an empty list rather than an exception.
        assertTrue(new CategoriesParser("{\"product_categories\":[]}").categoriesParser().isEmpty());
        try {
            // An entry lacking fields such as slug and parent makes parsing throw JSONException;
            // reaching fail means it did not.
            new CategoriesParser("{\"product_categories\":[{\"id\":15,\"name\":\"x\"}]}").categoriesParser();
            fail("a bad entry must throw");
        } catch (JSONException expected) {
        }

        Category category = list.get(0);
        // A child is added before writing, so the last check shows that children do not come back
        // from the parcel.
        category.children.add(new Category());
        Parcel parcel = Parcel.obtain();
        category.writeToParcel(parcel, 0);
        // The read must start from position 0, where writing began.
        parcel.setDataPosition(0);
        Category back = Category.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(15, back.getId());
        assertEquals("مردانه", back.getName());
        assertEquals("men", back.getSlug());
        assertEquals("d", back.getDescription());
        assertEquals("default", back.getDisplay());
        assertEquals(4, back.getCount());
        assertTrue(back.children.isEmpty());
    }

    @Test
    public void persianDigitsAndDurations() {
        // Non-digit characters such as 'a' pass through unchanged, and an empty string stays
        // empty.
        assertEquals("۱۲a", PersianUtils.toPersianDigits("12a"));
        assertEquals("۰۹،", PersianUtils.toPersianDigits("09" + (char) 1643));
        assertEquals("", PersianUtils.toPersianDigits(""));
        Date start = new Date(1_000_000_000_000L);
        // Worked example: 97,200,000 ms is 27 hours, one day and three hours; the extra 59 minutes
        // are dropped, so only days and hours appear.
        assertEquals("1 روز و 3 ساعت", PersianUtils.formatDuration(start, new Date(start.getTime() + 97_200_000L + 59 * 60_000L)));
        // An end one millisecond before the start gives the closed-state text.
        assertEquals("بسته شده", PersianUtils.formatDuration(start, new Date(start.getTime() - 1)));
    }

    @Test
    public void couponExpiryWithAndWithoutDate() {
        Calendar expected = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so the expected Date can compare equal.
        expected.clear();
        expected.set(2024, Calendar.MAY, 1, 10, 0, 0);
        // The field's text is read as a time in the default zone, the same zone the Calendar above
        // uses.
        Coupon dated = new Gson().fromJson("{\"date_expires_gmt\":\"2024-05-01T10:00:00\"}", Coupon.class);
        assertEquals(expected.getTime(), dated.getDate_expires_gmt());
        expected.set(2030, Calendar.DECEMBER, 12, 20, 20, 20);
        // A Coupon with no expiry returns a fixed fallback time instead of null.
        assertEquals(expected.getTime(), new Coupon().getDate_expires_gmt());
    }
}
