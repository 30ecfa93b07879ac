/*
 * Holds one showcase slide as the server sends it, with a name, a type, a value and an image
 * address, all as read-only strings.
 */
package ir.valsanor.fiza.Models;

public class Slide {
    String name;
    String type;
    String value;
    String image_url;

    public String getImage_url() {
        return image_url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
