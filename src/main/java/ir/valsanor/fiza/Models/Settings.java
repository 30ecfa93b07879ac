/*
 * Holds app settings read from and written to the private SharedPreferences file named "Settings".
 * loadSettings builds an instance from three stored ints and the post cost, and saveSettings
 * writes those same four values back. Categories, brands and onlineTime are kept only in memory
 * and stay null on a freshly loaded instance. The post cost is stored as a string under a key that
 * is Base64-encoded five times, with the value Base64-encoded eight times, so both methods must
 * use the same key derivation and the same round counts.
 */
package ir.valsanor.fiza.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Settings {
    private int minimumVersion;
    private int womenCatID;
    private int menCatID;
    private int postCost;
    private String onlineTime;
    private ArrayList<Category> categories;
    private ArrayList<Brand>  brands;

    public Settings(){}

    public static Settings loadSettings(Context context)
    {
        Settings settings = new Settings();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // A missing int comes back as -1, so -1 marks a value that was never saved.
        int mVersion = sharedPreferences.getInt("minimumVersion", -1);
        settings.setMinimumVersion(mVersion);
        int menId = sharedPreferences.getInt("menCatID",-1);
        settings.setMenCatID(menId);
        int womenId = sharedPreferences.getInt("womenCatID",-1);
        settings.setWomenCatID(womenId);
        // The key comes from five deterministic rounds, so this loop must match the one in
        // saveSettings to find the stored entry.
        String key = "postCost";
        for (int i= 0;i<5;i++)
        {
            byte[] data =key.getBytes();
            key = Base64.encodeToString(data,0);
        }
        // When nothing is stored, the default "15000" is returned already in plain form.
        String price = sharedPreferences.getString(key, "15000");
        Log.d("Settings"," price="+price);
        // Only a stored value is decoded. Eight decode rounds undo the eight encode rounds of
        // saveSettings, so a saved 20000 comes back as "20000".
        if(!price.equals("15000"))
        {

            for(int i = 0; i< 8;i++)
            {
                byte[] data = Base64.decode(price,0);
                try {
                    price = new String(data,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("Settings","key= "+key+" price="+price);
        // A string that does not decode to digits makes parseInt throw NumberFormatException.
        settings.setPostCost(Integer.parseInt(price));
        return settings;
    }

    public ArrayList<Brand> getBrands() {
        return brands;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public int getMenCatID() {
        return menCatID;
    }

    public int getMinimumVersion() {
        return minimumVersion;
    }

    public String getOnlineTime() {
        return onlineTime;
    }

    public int getPostCost() {
        return postCost;
    }

    public int getWomenCatID() {
        return womenCatID;
    }

    public void saveSettings(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("minimumVersion",this.minimumVersion);
        editor.putInt("womenCatID",this.womenCatID);
        editor.putInt("menCatID",this.menCatID);

        String key = "postCost";
        for (int i= 0;i<5;i++)
        {
            try {
                byte[] data =key.getBytes("UTF-8");
                key = Base64.encodeToString(data,0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String price = String.valueOf(this.postCost);
        Log.d("Settings","postCost= "+price);
        // Each round encodes the previous round's text, so the stored string grows with every
        // pass; loadSettings reverses exactly eight passes.
        for(int i = 0; i< 8;i++)
        {
            try {
                byte[] data = price.getBytes("UTF-8");
                price = Base64.encodeToString(data,0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Log.d("Settings","key= "+key+" price= "+price);
        editor.putString(key,price);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public void setBrands(ArrayList<Brand> brands) {
        this.brands = brands;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public void setMenCatID(int menCatID) {
        this.menCatID = menCatID;
    }

    public void setMinimumVersion(int minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public void setOnlineTime(String onlineTime) {
        this.onlineTime = onlineTime;
    }

    public void setPostCost(int postCost) {
        this.postCost = postCost;
    }

    public void setWomenCatID(int womenCatID) {
        this.womenCatID = womenCatID;
    }
}
