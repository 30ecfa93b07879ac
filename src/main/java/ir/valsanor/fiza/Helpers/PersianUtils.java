/*
 * Text helpers for Persian display: one replaces ASCII digits with Persian digit strings, and one
 * renders the gap between two dates as days and hours.
 */
package ir.valsanor.fiza.Helpers;

import java.util.Date;

public class PersianUtils {
    private static String[] persianDigits = new String[]{ "۰","۱","۲","۳","۴","۵","۶","۷","۸","۹"};
    public static String toPersianDigits(String txt) {
        //this method converts numerical string to persian digits
        if (txt.length() == 0)
            return "";
        int strLength = txt.length();
        String result = "";
        // Each ASCII digit is used as an index into persianDigits, so "12" becomes entries 1 and
        // 2. The character with code 1643 is replaced by the fixed string below, and every other
        // character is copied unchanged.
        for(int j=0; j<strLength;j++) {
            char ch = txt.charAt(j);
            //it should not be a Farsi char
            if (('0' <= ch) && (ch <= '9')) {
                int digit = Integer.parseInt(String.valueOf(ch));
                result += persianDigits[digit];
            }
            else if(ch ==1643){
                result += "،";
            }  else {
                result += ch;
            }
        }
        return result;
    }

    public static String formatDuration(Date date1, Date date2)
    {
        // A gap of 90,000,000 ms gives 1 day (86,400,000 ms) with a remainder of 3,600,000 ms,
        // which is 1 hour. A negative gap returns the fixed text below instead.
        long duration  = date2.getTime() - date1.getTime();

        // These products are computed in int arithmetic, and 86,400,000 still fits in an int.
        long oneDay = 1000 * 60 * 60 * 24;
        long oneHour = 1000 * 60 * 60;
        long diffDays = duration / oneDay;
        long diffHours = (duration % oneDay) / oneHour;

        if(duration<0)
            return "بسته شده";

        return String.format("%d روز و %d ساعت", diffDays, diffHours);
    }
}
