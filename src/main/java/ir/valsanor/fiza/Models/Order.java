/*
 * Mirrors an order as the store's API exchanges it, with nested classes for billing, shipping,
 * line items and coupon lines. Fields keep the server's underscore names, and amounts are strings
 * rather than numbers. PaymentResult changes set_paid and status on an order it already holds and
 * sends it back with updateOrder. Many fields have only a getter or only a setter.
 */
package ir.valsanor.fiza.Models;

import java.util.ArrayList;

public class Order extends WCObject {
    /**
     * Set by the server; PaymentResult uses it to address updateOrder and addOrderNote.
     */
    long id;
    String status;
    String total;
    int customer_id;
    ArrayList<line_item> line_items;
    ArrayList<coupon_line> coupon_lines;
    shipping shipping;
    billing billing;
    /**
     * Reuses Product.meta for key and value pairs, so order metadata has the same shape as product
     * metadata.
     */
    ArrayList<Product.meta> meta_data;
    /**
     * Has a setter and no getter; PaymentResult sets it to true together with status "processing"
     * after a verified payment.
     */
    boolean set_paid;

    public long getId() {
        return id;
    }

    public ArrayList<line_item> getLine_items() {
        return line_items;
    }

    public shipping getShipping() {
        return shipping;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The total as the server sent it, a whole-number string such as "265000".
     */
    public String getTotal() {
        return total;
    }

    public void setBilling(billing billing) {
        this.billing = billing;
    }

    public void setCoupon_lines(ArrayList<coupon_line> coupon_lines) {
        this.coupon_lines = coupon_lines;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public void setLine_items(ArrayList<line_item> line_items) {
        this.line_items = line_items;
    }

    public void setMeta_data(ArrayList<Product.meta> meta_data) {
        this.meta_data = meta_data;
    }

    public void setSet_paid(boolean set_paid) {
        this.set_paid = set_paid;
    }

    public void setShipping(shipping shipping) {
        this.shipping = shipping;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Billing details, of which only phone can be read, and only email and phone can be set.
     */
    public static class billing {
        String first_name;
        String last_name;
        String address_1;
        String city;
        String state;
        String postcode;
        String country;
        String email;
        String phone;

        public String getPhone() {
            return phone;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }

    /**
     * Shipping address; every field except country has a getter, and all seven have setters.
     */
    public static class shipping {
        String first_name;
        String last_name;
        String address_1;
        String city;
        String state;
        String postcode;
        String country;

        public String getAddress_1() {
            return address_1;
        }

        public String getCity() {
            return city;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getPostcode() {
            return postcode;
        }

        public String getState() {
            return state;
        }

        public void setAddress_1(String address_1) {
            this.address_1 = address_1;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }

        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }

        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        public void setState(String state) {
            this.state = state;
        }
    }

    /**
     * One ordered product: product_id, plus variation_id for a chosen variant, a quantity, and
     * price, subtotal and total held as strings; only subtotal and total can be read back.
     */
    public static class line_item {
        int product_id;
        int variation_id;
        int quantity;
        String price;
        String subtotal;
        String total;

        public String getSubtotal() {
            return subtotal;
        }

        public String getTotal() {
            return total;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setProduct_id(int product_id) {
            this.product_id = product_id;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public void setSubtotal(String subtotal) {
            this.subtotal = subtotal;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public void setVariation_id(int variation_id) {
            this.variation_id = variation_id;
        }
    }

    /**
     * A coupon applied to the order, given only by its code.
     */
    public static class coupon_line {
        String code;

        public void setCode(String code) {
            this.code = code;
        }
    }
}
