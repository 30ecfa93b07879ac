/*
 * Shows top-level categories in an expandable list and loads subcategories from the local
 * Categories table on demand. Tapping an expanded parent collapses it. A collapsed one that may
 * drop down queries rows whose parent equals its id, then either attaches them and expands, or,
 * with none, opens ProductsListActivity and records the category for Firebase App Indexing and in
 * the Indexes table. Other parents and all children open the product list directly. Holders get
 * their category, and parents their flat position, from the bind methods the click handlers rely
 * on.
 */
package ir.valsanor.fiza.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.valsanor.fiza.Activities.ProductsListActivity;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Category;
import ir.valsanor.fiza.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryListAdapter extends com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter {
    private Context context;
    /**
     * Shared by both create methods, so the inflater is obtained only once.
     */
    private LayoutInflater inflater;


    public class  CategoryViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder
    {
        public TextView nameView;
        public ProgressBar progressBar;
        /**
         * Flat position from bindCategory, passed as the parent position when children are
         * inserted.
         */
        public int position;
        public Category category;

        public CategoryViewHolder(View v)
        {
            super(v);
            nameView = (TextView)v.findViewById(R.id.cat_name);
            progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        }

        public void bind(Category category)
        {
            // Only the name is set here; bindCategory assigns the category and position that
            // onClick needs.
            this.nameView.setText(category.getName());
        }

        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            // Returning true lets a click anywhere on the row reach onClick.
            return true;
        }

        @Override
        public void onClick(View view) {
            // This override replaces the library's default toggle, so the row expands and
            // collapses only through the explicit expandView and collapseView calls below.
            if(isExpanded())
            {
                collapseView();
            }
            else {
                if(category.isShallDropDown())
                {
                    // A visible progress bar means a load is under way, so further taps are
                    // ignored until it is hidden again.
                    if(progressBar.getVisibility()!= View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                        DatabaseHelper helper = new DatabaseHelper(context);
                        // Children are queried on every expand and replace category.children, so
                        // collapsing and expanding again rereads the table.
                        String query = "SELECT * FROM Categories WHERE parent="+category.getId();
                        ArrayList<Category> result = new ArrayList<>();
                        Cursor cursor = helper.queryFirstRow(query);
                        if(cursor != null)
                        {
                            // Columns 0, 1 and 2 are read as id, name and parent. A null or empty
                            // cursor leaves the result empty, which counts as a leaf.
                            if(cursor.moveToFirst())
                            {
                                Category c = new Category();
                                c.setId(cursor.getLong(0));
                                c.setName(cursor.getString(1));
                                c.setParent(cursor.getLong(2));
                                result.add(c);
                            }
                            while (cursor.moveToNext())
                            {
                                Category c = new Category();
                                c.setId(cursor.getLong(0));
                                c.setName(cursor.getString(1));
                                c.setParent(cursor.getLong(2));
                                result.add(c);
                            }
                            cursor.close();
                        }
                        if(result.size()>0)
                        {
                            // Children are set before notifying, so the adapter can find them for
                            // the inserted range.
                            category.children = result;
                            CategoryListAdapter.this.notifyChildRangeInserted(position, 0, result.size()-1 );
                            expandView();
                            // Hidden only after expanding, which releases the guard for the next
                            // tap.
                            progressBar.setVisibility(View.INVISIBLE);
                            helper.close();
                        }
                        else
                        {
                            // With no subcategories, the category is treated as a leaf and its
                            // product list opens, filtered by category id.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("category", String.valueOf(category.getId()));
                            Intent intent = new Intent(context, ProductsListActivity.class);
                            intent.putExtra("Title", category.getName());
                            intent.putExtra("map", (Serializable) params);
                            context.startActivity(intent);
                            progressBar.setVisibility(View.INVISIBLE);
                            // The indexable and the user action share one URL built from the slug.
                            // The name gets the " Category" suffix that the indexing service also
                            // uses.
                            com.google.firebase.appindexing.Indexable indexable = com.google.firebase.appindexing.builders.Indexables.noteDigitalDocumentBuilder()
                                    .setName(category.getName()+" Category")
                                    .setText(category.getDescription())
                                    .setUrl("https://shop.example/product-category/"+category.getSlug())
                                    .build();
                            com.google.firebase.appindexing.FirebaseAppIndex.getInstance().update(indexable);
                            com.google.firebase.appindexing.FirebaseUserActions.getInstance().start(com.google.firebase.appindexing.builders.Actions.newView(category.getName(),"https://shop.example/product-category/"+category.getSlug()));
                            // Queued with type 'category' so the indexing service's query finds
                            // it. Name, description and link are quote-escaped, and a null
                            // description is formatted as the text null.
                            String indexQuery = String.format("INSERT INTO Indexes (type,name,description,link) VALUES('%s','%s','%s','%s')",
                                    "category",
                                    escapeSql(category.getName()),
                                    escapeSql(category.getDescription()),
                                    escapeSql("https://shop.example/product-category/"+category.getSlug())
                            );
                            helper.executeSafely(indexQuery);
                            // In both branches, the helper is closed after its last use.
                            helper.close();
                        }
                    }
                }
                else
                {
                    // Categories that do not drop down skip the query and open their product list
                    // at once.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("category", String.valueOf(category.getId()));
                    Intent intent = new Intent(context, ProductsListActivity.class);
                    intent.putExtra("Title", category.getName());
                    intent.putExtra("map", (Serializable) params);
                    context.startActivity(intent);
                }
            }
        }
    }


    public class SubCategoryViewHolder extends com.bignerdranch.expandablerecyclerview.ChildViewHolder
    {
        public TextView nameView;
        public Category category;

        public SubCategoryViewHolder(View v)
        {
            super(v);
            nameView = (TextView)v.findViewById(R.id.cat_name);
            // One listener per holder, set at creation. It reads the category field that bind
            // assigns, so a holder must be bound before it can be tapped.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("category", String.valueOf(category.getId()));
                    Intent intent = new Intent(context, ProductsListActivity.class);
                    intent.putExtra("Title", category.getName());
                    intent.putExtra("map", (Serializable) params);
                    context.startActivity(intent);
                }
            });
        }

        public void bind(Category category)
        {
            // Stored for the click listener set in the constructor.
            this.category = category;
            nameView.setText(category.getName());
        }
    }

    public CategoryListAdapter(Context ctx, List<Category> parents)
    {
        super(parents);
        this.context = ctx;
        // If LayoutInflater.from throws, the error is printed and inflater stays null, and both
        // create methods then fail.
        try {
            this.inflater = LayoutInflater.from(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public com.bignerdranch.expandablerecyclerview.ParentViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent,viewType);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createSubCategoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ParentViewHolder holder, int flatPosition, com.bignerdranch.expandablerecyclerview.model.Parent group) {
        // The library passes a flat adapter position and the parent object; both are cast to this
        // adapter's own types.
        bindCategory((CategoryViewHolder)holder, flatPosition, (Category)group);
    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ChildViewHolder holder, int groupPosition, int childIndex, Object child) {
        bindSubCategory((SubCategoryViewHolder)holder, groupPosition, childIndex, (Category)child);
    }

    public void bindSubCategory(SubCategoryViewHolder holder, int groupPosition, int childPosition, Category category)
    {
        holder.bind(category);
    }

    public void bindCategory(CategoryViewHolder holder, int flatPosition, Category category)
    {
        holder.category = category;
        // Stored before bind, so onClick can pass this position when it inserts children.
        holder.position = flatPosition;
        holder.bind(category);
    }

    public SubCategoryViewHolder createSubCategoryViewHolder(ViewGroup parent, int viewType) {
        // Child rows use sub_category_list_item and parent rows use main_category_list_item, which
        // also holds the progress bar; both layouts provide cat_name.
        View view = inflater.inflate(R.layout.sub_category_list_item, parent, false);
        return  new SubCategoryViewHolder(view);
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.main_category_list_item, parent, false);
        return  new CategoryViewHolder(view);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, Men's becomes Men''s; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
