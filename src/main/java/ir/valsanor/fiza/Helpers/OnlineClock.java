/*
 * Holds a single date per process, treated as the online time. If the context's class simple name
 * is Splash, it parses the given string and stores the result in the settings preferences. For any
 * other context it reads the stored value instead. Once the date is set, later calls return it and
 * ignore their arguments.
 */
package ir.valsanor.fiza.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crash.FirebaseCrash;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OnlineClock {

    private static Date onlineDate = null;

    public static Date getOnlineDate(Context context, String time)
    {
        if(onlineDate==null)
        {
            // The 'Z' is a quoted literal, so parsing and formatting use the device's default time
            // zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            if (context.getClass().getSimpleName().equals("Splash")) {
                try
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                    try
                    {
                        // If parsing fails, onlineDate stays null, the format call below throws,
                        // and the outer catch falls back to the device time and stores that.
                        onlineDate = sdf.parse(time);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    editor.putString("OnlineDate", format.format(onlineDate));
                    editor.commit();

                } catch (Exception e) {

                    e.printStackTrace();

                    FirebaseCrash.log("Error getting Online time");

                    onlineDate = Calendar.getInstance().getTime();

                    editor.putString("OnlineDate", format.format(onlineDate));
                    editor.commit();
                }
            } else {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                try
                {
                    // When nothing is stored, the default is Date.toString() text, which does not
                    // match the pattern. Parsing then fails and the device time is used.
                    onlineDate = sdf.parse(settings.getString("OnlineDate", Calendar.getInstance().getTime().toString()));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();

                    onlineDate = Calendar.getInstance().getTime();
                }

            }
        }

        return onlineDate;
    }
}
