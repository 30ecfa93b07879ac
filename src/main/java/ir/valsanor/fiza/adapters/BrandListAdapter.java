/*
 * Lists brand names in a RecyclerView. Tapping a row opens ProductsListActivity filtered by the
 * pa_brand attribute, with the brand's id as the term. It then reports the view to Firebase App
 * Indexing and user actions and queues an Indexes row, which the background indexing service later
 * sends and deletes. Each holder keeps the id and position from its last bind, because the click
 * listener is set only once, in the constructor.
 */
package ir.valsanor.fiza.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.valsanor.fiza.Activities.ProductsListActivity;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Brand;
import ir.valsanor.fiza.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrandListAdapter extends RecyclerView.Adapter {

    private List<Brand> brands ;
    private Context context;
    public class BrandViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        /**
         * Set by bindBrand; the listener reads these instead of asking the adapter.
         */
        public long brandId;
        public int position;
        public BrandViewHolder(View v) {
            super(v);
            nameView = (TextView)v.findViewById(R.id.cat_name);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("attribute", "pa_brand");
                    params.put("attribute_term",String.valueOf(BrandViewHolder.this.brandId));
                    Intent intent = new Intent(context, ProductsListActivity.class);
                    // getText() returns a CharSequence, so the title is stored as one; the map is
                    // passed as a Serializable HashMap.
                    intent.putExtra("Title", nameView.getText());
                    intent.putExtra("map", (Serializable) params);
                    context.startActivity(intent);

                    // The position saved at the last bind selects the Brand used for indexing.
                    Brand brand = brands.get(position);
                    com.google.firebase.appindexing.Indexable indexable = com.google.firebase.appindexing.builders.Indexables.noteDigitalDocumentBuilder()
                            .setName(brand.getName()+" Brand")
                            .setUrl("https://shop.example/brand/"+brand.getSlug())
                            .build();
                    com.google.firebase.appindexing.FirebaseAppIndex.getInstance().update(indexable);
                    // start records a view action on the same URL as the Indexable built above.
                    com.google.firebase.appindexing.FirebaseUserActions.getInstance().start(com.google.firebase.appindexing.builders.Actions.newView(brand.getName(),"https://shop.example/brand/"+brand.getSlug()));
                    DatabaseHelper helper = new DatabaseHelper(context);
                    // The brand name fills both the name and the description columns. Values are
                    // quote-escaped before they go into the literals, and a null would be
                    // formatted as the text null.
                    String query = String.format("INSERT INTO Indexes (type,name,description,link) VALUES('%s','%s','%s','%s')",
                            "brand",
                            escapeSql(brand.getName()),
                            escapeSql(brand.getName()),
                            escapeSql("https://shop.example/brand/"+brand.getSlug()));
                    helper.executeSafely(query);
                    helper.close();
                }
            });
        }
    }

    public BrandListAdapter(Context adapterContext, List<Brand> brands)
    {
        super();
        this.brands = brands;
        this.context = adapterContext;
    }


    @Override
    public int getItemCount() {
        return brands.size();
    }

    public BrandViewHolder createBrandViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_category_list_item, parent, false);
        return  new BrandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBrand((BrandViewHolder) holder,position);
    }

    public void bindBrand(BrandListAdapter.BrandViewHolder holder, int position)
    {
        holder.nameView.setText(brands.get(position).getName());
        // Both fields are refreshed on every bind, because a recycled holder may have shown
        // another brand.
        holder.brandId = brands.get(position).getId();
        holder.position = position;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBrandViewHolder(parent,viewType);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, O'Brien becomes O''Brien; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
