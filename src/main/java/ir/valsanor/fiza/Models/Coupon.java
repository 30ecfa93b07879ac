/*
 * Holds a coupon's code, amount, discount type, usage counters and the list of users, and turns
 * its stored expiry text into a Date when asked.
 */
package ir.valsanor.fiza.Models;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Coupon extends WCObject {
    private String amount;
    private String code;
    private String discount_type;
    private long id;
    private List<String> used_by;
    private int usage_count;
    private int usage_limit;
    private String date_expires_gmt;

    public String getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
    }

    public Date getDate_expires_gmt() {
        Date date = null;
        // With no stored expiry, a fixed distant date is written into the field itself, so this
        // call and every later call use that date.
        if (date_expires_gmt == null)
            date_expires_gmt = "2030-12-12T20:20:20";

        Log.d("DD", date_expires_gmt);
        // The pattern has no zone, so the text is read in the device's default time zone; for
        // example, "2030-12-12T20:20:20" becomes 20:20:20 local time on that day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            // If the text does not match the pattern, the exception is dropped and the method
            // returns null.
            date = simpleDateFormat.parse(date_expires_gmt);
        } catch (ParseException e) {
        }

        return date;
    }

    public String getDiscount_type() {
        return discount_type;
    }

    public long getId() {
        return id;
    }

    public int getUsage_count() {
        return usage_count;
    }

    public int getUsage_limit() {
        return usage_limit;
    }

    public List<String> getUsed_by() {
        return used_by;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDiscount_type(String discount_type) {
        this.discount_type = discount_type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUsage_count(int usage_count) {
        this.usage_count = usage_count;
    }

    public void setUsage_limit(int usage_limit) {

        this.usage_limit = usage_limit;
    }

    public void setUsed_by(List<String> used_by) {
        this.used_by = used_by;
    }
}
