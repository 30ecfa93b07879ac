/*
 * Holds a note to add to an order: its text and whether it is a customer note, both set before it
 * is sent.
 */
package ir.valsanor.fiza.Models;

public class OrderNote extends WCObject {
    String note;
    boolean customer_note;

    public void setCustomer_note(boolean customer_note) {
        this.customer_note = customer_note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
