/*
 * Mirrors a product from the store's API, with its images, attributes, related and variation ids,
 * and metadata. Most members pass fields through unchanged. getPrice applies an app-only discount
 * percentage, app_cost_off, while getPriceWithoutAppCostOff returns the server's figure.
 * getMetaByKey scans the meta_data list for a key.
 */
package ir.valsanor.fiza.Models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Product extends WCObject {
    long id;
    String name;
    String slug;
    String permalink;
    String description;
    String price;
    String regular_price;
    List<ProductImage> images;
    List<ProductAttribute> attributes;
    List<Long> related_ids;
    List<Long> variations;
    List<Integer> quantities;
    ArrayList<meta> meta_data;
    /**
     * A whole percentage that getPrice takes off price; zero or less means no app discount.
     */
    int app_cost_off;
    String app_cost_off_title;

    public int getApp_cost_off() {
        return app_cost_off;
    }

    public String getApp_cost_off_title() {
        return app_cost_off_title;
    }

    public List<ProductAttribute> getAttributes() {
        return attributes;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public List<ProductImage> getImages() {
        return images;
    }

    /**
     * The first matching key wins when keys repeat. Returns "" when no key matches.
     */
    public String getMetaByKey(String key) {
        for (meta meta : meta_data) {
            // A value that is not a string comes back in its toString form.
            if (meta.getKey().equals(key))
                return meta.getValue().toString();
        }
        return "";
    }

    public String getName() {
        return name;
    }

    public String getPermalink() {
        return permalink;
    }

    /**
     * The price less app_cost_off percent, whole prices without decimals: "100000" with 10 gives
     * "90000". Without an app discount, or with an empty price, the price comes back as sent.
     */
    public String getPrice() {
        if (app_cost_off <= 0 || price.length() == 0)
            return price;
        // For example, "12345" at 10 gives 12345 × 90 = 1111050, then ÷ 100 = 11110.50, stripped
        // to "11110.5". Dividing by 100 always terminates, so divide needs no rounding mode, and
        // toPlainString keeps "90000" from printing as 9E+4 after stripTrailingZeros.
        return new BigDecimal(price).multiply(BigDecimal.valueOf(100 - app_cost_off))
                .divide(BigDecimal.valueOf(100)).stripTrailingZeros().toPlainString();
    }

    /**
     * Returns the field untouched, whatever app_cost_off is.
     */
    public String getPriceWithoutAppCostOff() {
        return price;
    }

    public List<Integer> getQuantities() {
        return quantities;
    }

    public String getRegular_price() {
        return regular_price;
    }

    public List<Long> getRelated_ids() {
        return related_ids;
    }

    public List<Long> getVariations() {
        return variations;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    /**
     * value is an Object so Gson can fill it with any JSON type.
     */
    public static class meta {
        long id;
        String key;
        Object value;

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * The setter takes a String, while a parsed value may hold any JSON type.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }
}
