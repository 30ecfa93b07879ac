/*
 * Models a product category that Android can pass as a Parcelable and that appears as an
 * expandable parent row whose children come from its children list. Instances are filled by
 * setters, or by direct field writes from same-package code, and then move through a Parcel via
 * the matching writeToParcel and Parcel constructor pair. The children list, the drop-down flag
 * and the image stay in memory only and are never written to the Parcel.
 */
package ir.valsanor.fiza.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Category extends WCObject implements Parcelable, Parent<Category> {
    /**
     * Filled only by callers and never by the Parcel constructor, so a category rebuilt from a
     * Parcel has an empty list.
     */
    public ArrayList<Category> children = new ArrayList<>();
    protected long id;
    protected String name;
    protected String slug;
    protected long parent;
    protected String description;
    protected String display;
    protected int count;
    /**
     * Starts as true for every new instance, including one rebuilt from a Parcel.
     */
    private boolean shallDropDown = true;
    private Object image;

    public Category() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later value.
     */
    protected Category(Parcel in) {
        id = in.readLong();
        name = in.readString();
        slug = in.readString();
        parent = in.readLong();
        description = in.readString();
        display = in.readString();
        count = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(slug);
        dest.writeLong(parent);
        dest.writeString(description);
        dest.writeString(display);
        dest.writeInt(count);
    }

    @Override
    public List<Category> getChildList() {
        return children;
    }

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplay() {
        return display;
    }

    public long getId() {
        return id;
    }

    public Object getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public long getParent() {
        return parent;
    }

    public String getSlug() {
        return slug;
    }

    /**
     * Every category row starts collapsed in the expandable list.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public boolean isShallDropDown() {
        return shallDropDown;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImage(Object image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setShallDropDown(boolean shallDropDown) {
        this.shallDropDown = shallDropDown;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");

        // Only fields declared by the runtime class are listed, so for a subclass such as
        // CategoriesParser this prints that subclass's own fields, not the ones declared here.
        sb.append(this.getClass().getName());
        sb.append(" Object {");
        sb.append(lineSeparator);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = this.getClass().getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields) {
            sb.append("  ");
            try {
                sb.append(field.getName());
                sb.append(": ");
                //requires access to private field:
                sb.append(field.get(this));
            } catch (IllegalAccessException ex) {
                // A field whose value cannot be read still prints its name and separator, but the
                // value is skipped and the exception goes to standard output.
                System.out.println(ex);
            }
            sb.append(lineSeparator);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
