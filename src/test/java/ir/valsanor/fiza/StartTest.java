/*
 * Tests the start path from Splash to Home against a local store, checking both navigation and
 * what Splash saves. Most tests edit the store's settings or cookies before launching, and
 * launch() waits until Splash either finishes or shows a dialog. After Splash finishes, the tests
 * read what it saved: category and brand rows through DatabaseHelper, Settings fields, the
 * OnlineDate preference and the credential keys. OnlineClock keeps its date in a static field for
 * the process, so tests clear it by reflection before each use and at the end. This keeps one
 * test's date from leaking into the next.
 */
package ir.valsanor.fiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonNull;

import ir.valsanor.fiza.Activities.Home;
import ir.valsanor.fiza.Activities.Splash;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Helpers.OnlineClock;
import ir.valsanor.fiza.Models.Settings;
import ir.valsanor.fiza.Services.FCM.MessageHandler;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Start: Splash to Home. */
public class StartTest extends Harness {

    /**
     * Waits for either end Splash can reach: finishing after it has started Home, or showing a
     * dialog such as the update prompt.
     */
    private static Splash launch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return splash;
    }

    /**
     * Reads column 0 of the cursor that queryFirstRow returns, as text, so counts compare as
     * strings such as "11". The cursor is closed before the value is returned.
     */
    private static String row(DatabaseHelper db, String sql) {
        Cursor c = db.queryFirstRow(sql);
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void splashFillsTablesSavesSettingsAndOpensHome() throws Exception {
        // 23000 differs from the 15000 default that Settings gives, so the last assertion proves
        // the value came from the store.
        store.settings.addProperty("postCost", 23000);
        // Clears the cached date so this launch parses and stores the server's onlineTime, which
        // the OnlineDate check needs.
        resetClock();
        Splash splash = launch();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // Splash also starts MessageHandler, and Robolectric keeps started services in a queue
        // separate from activities.
        assertEquals(MessageHandler.class.getName(), Shadows.shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertTrue(splash.getSharedPreferences("settings", 0).contains("OnlineDate"));

        DatabaseHelper db = new DatabaseHelper(splash);
        assertEquals("11", row(db, "SELECT count(*) FROM Categories"));
        // Concatenates name and parent into one string, so a single row check covers both columns.
        assertEquals("Shirts,12060", row(db, "SELECT name || ',' || parent FROM Categories WHERE id=12061"));
        // The repeated category is updated: its slug becomes its name.
        assertEquals("men-shoes", row(db, "SELECT name FROM Categories WHERE id=12063"));
        assertEquals("4", row(db, "SELECT count(*) FROM Brands"));
        assertEquals("Nike", row(db, "SELECT name FROM Brands WHERE id=301"));
        assertEquals("levis", row(db, "SELECT name FROM Brands WHERE id=302"));
        db.close();

        // Loads what Splash saved. 20, 12059 and 2226 come from the store's seed settings.
        Settings settings = Settings.loadSettings(splash);
        assertEquals(20, settings.getMinimumVersion());
        assertEquals(12059, settings.getMenCatID());
        assertEquals(2226, settings.getWomenCatID());
        assertEquals(23000, settings.getPostCost());
    }

    @Test
    public void settingsWithoutListsAndAfterAnErrorStatusStillOpenHome() throws Exception {
        // Adding JsonNull makes both keys present, so the store's appsettings sends them as null
        // instead of filling in its own lists.
        store.settings.add("brands", JsonNull.INSTANCE);
        store.settings.add("categories", JsonNull.INSTANCE);
        // The first answer is an error status; the retry reaches the store.
        failNextRequest();
        Splash splash = launch();
        assertEquals(Home.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerMinimumVersionShowsTheUpdateDialog() {
        // With 26 as the minimum, Splash must stay open and show a dialog instead of starting
        // Home.
        store.settings.addProperty("minimumVersion", 26);
        Splash splash = launch();
        assertFalse(splash.isFinishing());
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(splash::isFinishing);
        assertEquals("market://details?id=ir.valsanor.fiza", Shadows.shadowOf(splash).getNextStartedActivity().getDataString());
    }

    @Test
    public void savedCookieIsClearedOnlyWhenTheStoreSaysInvalid() {
        // The activity is built but not set up, so onCreate has not run and only the directly
        // called check talks to the store.
        Splash splash = Robolectric.buildActivity(Splash.class).get();
        SharedPreferences prefs = splash.getSharedPreferences("Credentials", Context.MODE_PRIVATE);

        // Maps the cookie to user 7 in the store's cookie table, so validating it answers valid.
        store.cookies.addProperty("ali|1|good", 7);
        prefs.edit().putString("cookie", "ali|1|good").putString("customer", "{\"id\":7}").commit();
        splash.checkSavedCredentials();
        // Lets the check's answer arrive; after a valid answer both keys must still be there.
        settle();
        assertTrue(prefs.contains("cookie"));
        assertTrue(prefs.contains("customer"));

        // This cookie is not in the store's table, so validation answers not valid. The test then
        // waits until the cookie is removed and checks that the customer went with it.
        prefs.edit().putString("cookie", "ali|1|forged").commit();
        splash.checkSavedCredentials();
        waitFor(() -> !prefs.contains("cookie"));
        assertFalse(prefs.contains("customer"));
    }

    @Test
    public void settingsRoundTripAndDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing has been saved in this application yet, so these are the defaults: -1 for the
        // version and both ids, 15000 for post cost.
        Settings empty = Settings.loadSettings(app);
        assertEquals(-1, empty.getMinimumVersion());
        assertEquals(-1, empty.getMenCatID());
        assertEquals(-1, empty.getWomenCatID());
        assertEquals(15000, empty.getPostCost());

        Settings settings = new Settings();
        settings.setMinimumVersion(24);
        settings.setMenCatID(5);
        settings.setWomenCatID(6);
        // A value far from the 15000 default, so reading it back proves it was saved and not
        // defaulted.
        settings.setPostCost(987654);
        settings.saveSettings(app);
        Settings loaded = Settings.loadSettings(app);
        assertEquals(24, loaded.getMinimumVersion());
        assertEquals(5, loaded.getMenCatID());
        assertEquals(6, loaded.getWomenCatID());
        assertEquals(987654, loaded.getPostCost());
    }

    /**
     * Nulls OnlineClock's private static cache. Without this, every later call in the process gets
     * the first cached date, as the 2021 call below shows.
     */
    private static void resetClock() throws Exception {
        Field cached = OnlineClock.class.getDeclaredField("onlineDate");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private static void assertNearNow(Date date) {
        // Within a minute of the device clock either way, which leaves room for slow test
        // machines.
        assertTrue(Math.abs(date.getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void onlineClockParsesInSplashAndOthersReadIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Splash splash = Robolectric.buildActivity(Splash.class).get();
        // The Z is a quoted literal, so the text is read in the default time zone, not as UTC.
        Date server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse("2020-01-02T03:04:05Z");

        // Nothing stored yet: another caller gets the device time.
        resetClock();
        // A caller other than Splash, with nothing stored, gets the device time; the string it
        // passes is ignored.
        assertNearNow(OnlineClock.getOnlineDate(app, "2020-01-02T03:04:05Z"));

        resetClock();
        // Splash as the caller parses the string and stores it under OnlineDate in the "settings"
        // preferences.
        assertEquals(server, OnlineClock.getOnlineDate(splash, "2020-01-02T03:04:05Z"));
        assertEquals("2020-01-02T03:04:05Z", app.getSharedPreferences("settings", 0).getString("OnlineDate", null));
        // Cached for the process.
        assertEquals(server, OnlineClock.getOnlineDate(splash, "2021-01-01T00:00:00Z"));

        // Other callers read the stored time, whatever time they pass.
        resetClock();
        // With the cache cleared, a non-Splash caller reads the stored 2020 text and ignores the
        // 2021 text it passed.
        assertEquals(server, OnlineClock.getOnlineDate(app, "2021-01-01T00:00:00Z"));

        // A bad server time falls back to the device time, and that is stored.
        resetClock();
        Date fallback = OnlineClock.getOnlineDate(splash, "not a time");
        assertNearNow(fallback);
        resetClock();
        // Compares whole seconds, because the stored form keeps no milliseconds. For example, a
        // fallback of 12:00:00.750 reads back as 12:00:00.000.
        assertEquals(fallback.getTime() / 1000, OnlineClock.getOnlineDate(app, null).getTime() / 1000);
        // Leaves the cache empty so the fallback date from this test does not reach other tests in
        // the same process.
        resetClock();
    }
}
