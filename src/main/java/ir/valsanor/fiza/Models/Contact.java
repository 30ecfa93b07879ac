/*
 * Holds a contact's name and phone number plus a selected flag; only the flag has a setter.
 */
package ir.valsanor.fiza.Models;

public class Contact {
    String name;
    String number;
    boolean selected;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
