/*
 * Holds a brand as the store sends it, with a numeric id, a display name and a slug, and has plain
 * getters and setters with no logic.
 */
package ir.valsanor.fiza.Models;

public class Brand extends WCObject {
    long id;
    String name;
    String slug;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
