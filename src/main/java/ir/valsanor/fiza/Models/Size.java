package ir.valsanor.fiza.Models;

/**
 * Display state for one size value. isSelected and selectable are independent flags, and both start
 * false.
 */
public class Size {
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    private boolean isSelected;

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    private boolean selectable;

    public long getVarID() {
        return varID;
    }

    public void setVarID(long varID) {
        this.varID = varID;
    }

    private long varID;

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    private String Value;
}
