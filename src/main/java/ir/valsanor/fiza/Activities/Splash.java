/*
 * Gates startup on Google Play services being available. Once they are, it checks any saved login
 * cookie in the background, starts the messaging service and rebuilds the local Categories and
 * Brands tables from a settings request. The tables are emptied before the request and refilled
 * from its reply. Only then does the activity either open Home or, when the server's minimum
 * version is higher, block on an update prompt. The settings callback keeps its own retry counter
 * and re-enqueues a clone of the same call on any failure or error status, until it gives up and
 * exits the process.
 */
package ir.valsanor.fiza.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Helpers.OnlineClock;
import ir.valsanor.fiza.Models.Brand;
import ir.valsanor.fiza.Models.Category;
import ir.valsanor.fiza.Models.Settings;
import ir.valsanor.fiza.Services.FCM.MessageHandler;
import ir.valsanor.fiza.api.ApiClient;
import ir.valsanor.fiza.api.ApiService;
import ir.valsanor.fiza.api.model.CookieValidation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Splash extends AppCompatActivity
{
    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows a non-cancelable
     * dialog and returns false; onCreate then does nothing more, leaving the user on that dialog.
     */
    private boolean checkPlayServices()
    {
        boolean result = false;
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            AlertDialog.Builder dialogBuilder;
            if(Build.VERSION.SDK_INT >= 21)
                dialogBuilder  = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
            else
                dialogBuilder  = new AlertDialog.Builder(this);

            dialogBuilder.setTitle("خدمات گوگل پلی")
                    .setMessage("برای استفاده از فروشگاه نمونه شما باید خدمات گوگل پلی را نصب کنید، برای این منظار بر روی دکمه نصب کلیک کنید.")
                    .setPositiveButton("نصب", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Hands over to the platform's resolution dialog with request code 1.
                            // Cancelling that dialog closes the splash screen.
                            GoogleApiAvailability.getInstance().getErrorDialog(Splash.this, resultCode, 1, new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    finish();
                                }
                            }).show();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false)
                    .show();
        }
        else
            result = true;

        return result;
    }

    /**
     * This check runs alongside the settings request and nothing waits on it. Only a successful
     * reply whose valid flag is false changes anything; a failed call or an error status keeps the
     * saved cookie.
     */
    public void checkSavedCredentials()
    {
        final SharedPreferences prefs = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
        if(prefs.contains("cookie"))
        {
            ApiService service = ApiClient.getService();
            service.validateAuthCookie(prefs.getString("cookie",""))
            .enqueue(new Callback<CookieValidation>() {
                @Override
                public void onResponse(Call<CookieValidation> call, Response<CookieValidation> response) {
                    if(response.isSuccessful()) {
                        // clear() removes every key in the Credentials file, not just the cookie,
                        // and commit writes synchronously.
                        if(!response.body().valid)
                            prefs.edit().clear().commit();
                    }
                }

                @Override
                public void onFailure(Call<CookieValidation> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Nothing below runs if Play services are missing.
        if(checkPlayServices())
        {
            checkSavedCredentials();

            startService(new Intent(this, MessageHandler.class));

            ApiService service = ApiClient.getService();
            final DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
            // Both tables are emptied before the request, so if every attempt fails they stay
            // empty.
            dbHelper.executeSafely("DELETE FROM Categories");
            dbHelper.executeSafely("DELETE FROM Brands");
            final Call<Settings> call = service.getSettings();
            call.enqueue(new Callback<Settings>() {
                // The counter lives in this callback object, and retry enqueues the same object
                // again, so the count spans all attempts.
                int retryCount=0;
                @Override
                public void onResponse(Call<Settings> call, Response<Settings> response) {
                    if (response.isSuccessful()) {
                        Settings settings = response.body();
                        // Settings are saved before the tables are rebuilt and before the version
                        // check.
                        settings.saveSettings(Splash.this);
                        OnlineClock.getOnlineDate(Splash.this,settings.getOnlineTime());

                        if(settings.getBrands()!=null)
                            Log.d("SPLASH","Brands= "+settings.getBrands().size());

                        if(settings.getCategories()!=null)
                            Log.d("SPLASH","Cats= "+settings.getCategories().size());

                        // A response without a list leaves its table empty.
                        if(settings.getBrands()!=null)
                            for (Brand brand : settings.getBrands())
                            {
                                // Names containing an apostrophe are replaced by the slug before
                                // insertion; other names are stored escaped.
                                if(brand.getName().contains("'"))
                                    brand.setName(brand.getSlug());

                                // Name and slug are quoted with sqlEscapeString, while the id is
                                // inserted unquoted as a number.
                                dbHelper.executeSafely("INSERT INTO Brands (id,name,slug) VALUES(" + brand.getId() + "," + DatabaseUtils.sqlEscapeString(brand.getName()) + "," + DatabaseUtils.sqlEscapeString(brand.getSlug()) + ")");
                            }
                        if(settings.getCategories()!=null)
                            for (Category cat : settings.getCategories())
                            {
                                // Unlike the brand inserts, each category insert uses execute
                                // inside a try. If it throws, the row with that id is updated
                                // instead, with the slug as its name and the same parent.
                                try
                                {
                                    dbHelper.execute("INSERT INTO Categories (id,name,parent) VALUES(" + cat.getId() + "," + DatabaseUtils.sqlEscapeString(cat.getName()) + "," + cat.getParent() + ")");
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    dbHelper.executeSafely("UPDATE Categories SET name=" + DatabaseUtils.sqlEscapeString(cat.getSlug()) + ",parent=" + cat.getParent() + " WHERE id=" + cat.getId());
                                }
                            }

                        // The server requires a newer version than this build (25).
                        if(25 < settings.getMinimumVersion())
                        {
                            // The dialog is built on the UI thread and cannot be dismissed. The
                            // only way on is the store button, which opens the listing, closes the
                            // database helper and finishes the splash screen; Home is never
                            // started on this path.
                            Splash.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    AlertDialog.Builder dialogBuilder;
                                    if(Build.VERSION.SDK_INT >= 21)
                                        dialogBuilder  = new AlertDialog.Builder(Splash.this,android.R.style.Theme_Material_Dialog_Alert);
                                    else
                                        dialogBuilder  = new AlertDialog.Builder(Splash.this);

                                    dialogBuilder.setTitle("توجه")
                                            .setMessage("بروزرسانی جدیدی برای نمونه موجود است که برای ادامه کار کردن آن ضروری است، لطفا آن را بروزرسانی کنید.")
                                            .setPositiveButton("بروزرسانی", new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse("market://details?id=ir.valsanor.fiza"));
                                                    startActivity(intent);
                                                    dbHelper.close();
                                                    Splash.this.finish();
                                                }
                                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
                                }
                            });
                        }
                        else
                        {
                            // Home opens only after both tables have been filled from this reply.
                            Intent intent = new Intent(Splash.this, Home.class);
                            startActivity(intent);
                            Splash.this.finish();
                        }

                    }
                    // An error status is retried like a failed connection.
                    else
                        onFailure(call, new Exception(response.code() + " " + response.message()));
                }

                // A Retrofit call can run only once, so a clone of the original call is enqueued
                // with this same callback, which keeps retryCount.
                private void retry() {
                    retryCount++;
                    call.clone().enqueue(this);
                }

                @Override
                public void onFailure(Call<Settings> call, Throwable t) {

                    // Trace: failures one to eleven find retryCount at 0 to 10 and retry, raising
                    // it to 11. The twelfth failure sees 11 > 10 and takes this path, so at most
                    // twelve attempts are made.
                    if(retryCount>10) {
                        Toast.makeText(getApplicationContext(),"خطا در اتصال بعدا تلاش کنید", Toast.LENGTH_LONG).show();
                        // The app exits once the message has been shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.exit(0);
                            }
                        }, 3500);
                    }
                    else {
                        // Each failure below the limit re-enqueues at once, with no delay between
                        // attempts.
                        retry();
                        t.printStackTrace();
                    }
                }
            });
        }

    }
}
