/*
 * Turns a JSON response string into a flat list of Category objects. The constructor stores the
 * raw text, and categoriesParser reads its "product_categories" array, copying each entry's fields
 * into a new Category. Parent links are kept as IDs only, and no children lists are filled.
 */
package ir.valsanor.fiza.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesParser extends Category {

    private String rawString;

    public CategoriesParser(String rawString) {
        this.rawString = rawString;
    }

    public ArrayList<Category> categoriesParser() throws JSONException {
        ArrayList<Category> catList = new ArrayList<>();

        // Every key read below is required, so a missing key or malformed text makes the JSON
        // calls throw a JSONException, which is passed on to the caller.
        JSONObject result = new JSONObject(rawString);

        JSONArray categories_titles = result.getJSONArray("product_categories");

        for (int i = 0; i < categories_titles.length(); i++) {
            JSONObject name = categories_titles.getJSONObject(i);
            Category cat = new Category();
            cat.setId(name.getLong("id"));
            cat.setName(name.getString("name"));
            cat.count = name.getInt("count");
            cat.description = name.getString("description");
            cat.display = name.getString("display");
            cat.setParent(name.getLong("parent"));
            cat.slug = name.getString("slug");
            catList.add(cat);
        }

        return catList;
    }


}
