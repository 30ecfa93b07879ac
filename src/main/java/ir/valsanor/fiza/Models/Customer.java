/*
 * Represents a store customer with billing, shipping, names, credentials and a list of key–value
 * meta entries, and keeps one process-wide logged-in customer. getLoggedInCustomer returns the
 * cached instance, or on first use rebuilds it with Gson from the JSON saved under "customer" in
 * the "Credentials" preferences. setLoggedInCustomer replaces only the cache, and nothing here
 * writes to the preferences.
 */
package ir.valsanor.fiza.Models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Customer extends WCObject {


    Order.billing billing;
    String doctorID;
    String email;
    String first_name;
    long id;
    String last_name;
    ArrayList<meta> meta_data;
    Order.shipping shipping;
    String username;
    String password;

    /**
     * Shared by all callers in the process, and null until it is either loaded from preferences or
     * set directly.
     */
    private static Customer loggedInCustomer;

    public static Customer getLoggedInCustomer(Context context) {
        if (loggedInCustomer != null)
            return loggedInCustomer;
        else {

            SharedPreferences applicationPreferences = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            // When the key is absent the cache stays null, so the preferences are read again on
            // the next call.
            if (applicationPreferences.contains("customer")) {
                loggedInCustomer = new Gson().fromJson(applicationPreferences.getString("customer", ""), Customer.class);
                return loggedInCustomer;
            } else
                return null;
        }


    }

    public static void setLoggedInCustomer(Customer customer) {
        loggedInCustomer = customer;
    }

    /**
     * Appends without checking for an existing key, so the same key can appear more than once, and
     * meta_data must already be non-null before this is called.
     */
    public void addMetaKey(String metaKey, String value) {
        meta tmpMeta = new meta();
        tmpMeta.setKey(metaKey);
        tmpMeta.setValue(value);
        meta_data.add(tmpMeta);
    }

    public Order.billing getBilling() {
        return billing;
    }

    public String getDoctorID() {
        return doctorID;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public long getId() {
        return id;
    }

    public String getLast_name() {
        return last_name;
    }

    /**
     * Scans in list order and returns the first matching entry's value as text, so with duplicate
     * keys the earliest entry wins, and no match gives an empty string.
     */
    public String getMetaByKey(String key) {
        for (meta meta : meta_data) {
            if (meta.getKey().equals(key))
                return meta.getValue().toString();
        }
        return "";
    }

    public ArrayList<meta> getMeta_data() {
        return meta_data;
    }

    public Order.shipping getShipping() {
        return shipping;
    }

    public String getUsername() {
        return username;
    }

    public void setBilling(Order.billing billing) {
        this.billing = billing;
    }

    public void setDoctorID(String doctorID) {
        this.doctorID = doctorID;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setMeta_data(ArrayList<meta> meta_data) {
        this.meta_data = meta_data;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setShipping(Order.shipping shipping) {
        this.shipping = shipping;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * A single meta entry whose value field is typed as Object, although its setter accepts only a
     * String.
     */
    public static class meta {
        long id;
        String key;
        Object value;

        public long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
