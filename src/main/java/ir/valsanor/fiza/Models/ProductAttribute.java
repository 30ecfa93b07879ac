/*
 * Holds one product attribute as the server sends it: its name and its list of option values.
 */
package ir.valsanor.fiza.Models;

import java.util.List;

public class ProductAttribute extends WCObject {
    String name;
    List<String> options;

    public String getName() {
        return name;
    }

    public List<String> getOptions() {
        return options;
    }
}
