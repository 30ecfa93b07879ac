/*
 * Represents one shopping-cart line: a product, a variation ID, a quantity and a free-form
 * attribute string. The line total is worked out on demand from the product's price.
 */
package ir.valsanor.fiza.Models;

public class CartItem {
    private double Total;
    private Product item;
    private long varID;
    private int count;
    private String Att;

    public CartItem(Product item, long varID, int count, String att) {
        this.item = item;
        this.varID = varID;
        this.count = count;
        Att = att;
    }

    public String getAtt() {
        return Att;
    }

    public int getCount() {
        return count;
    }

    public Product getItem() {
        return item;
    }

    /**
     * The total is recomputed and stored on every call, so a later setCount shows up here; for
     * example, a price of 12.5 with a count of 3 gives 37.5.
     */
    public double getTotal() {
        Total = Double.valueOf(item.getPrice()) * count;

        return Total;
    }

    public long getVarID() {
        return varID;
    }

    public void setAtt(String att) {
        Att = att;
    }

    public void setCount(int count) {
        this.count = count;


    }

    public void setItem(Product item) {
        this.item = item;
    }

    public void setVarID(long varID) {
        this.varID = varID;
    }
}
