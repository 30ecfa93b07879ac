/*
 * Runs as a background job that pushes queued Firebase App Indexing entries. It reads the rows in
 * the local Indexes table into Product, Brand and Category objects by type and turns them into
 * note-digital-document Indexables. It sends them in one update call and then deletes the whole
 * table. The adapters insert these rows when a user opens a brand or category, so the table acts
 * as a queue that each job enqueued by enqueueIndexing drains.
 */
package ir.valsanor.fiza.Services.FCM;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import android.support.v4.app.JobIntentService;

import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.Brand;
import ir.valsanor.fiza.Models.Category;
import ir.valsanor.fiza.Models.Product;

import java.util.ArrayList;

public class AppIndexingUpdateService extends JobIntentService{
    /**
     * Fixed job ID that JobIntentService uses to group all work queued for this service.
     */
    private static final int JOB_ID = 42;


    public  static  void  enqueueIndexing(Context context)
    {
        // The intent carries no data, so each run rereads the whole table.
        enqueueWork(context, AppIndexingUpdateService.class, AppIndexingUpdateService.JOB_ID, new Intent());
    }

    private ArrayList<Product> loadProducts()
    {
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        // Columns 2, 3 and 4 of each row are read as name, description and link.
        Cursor cursor = helper.queryFirstRow("SELECT * FROM Indexes WHERE type= 'product'");
        ArrayList<Product> results = new ArrayList<>();
        if (cursor != null) {
            // moveToFirst reads the first row and the while loop reads the rest; an empty cursor
            // fails both and yields an empty list.
            if (cursor.moveToFirst()) {
                Product product = new Product();
                product.setName(cursor.getString(2));
                product.setDescription(cursor.getString(3));
                product.setPermalink(cursor.getString(4));
                results.add(product);
            }
            while (cursor.moveToNext()) {
                Product product = new Product();
                product.setName(cursor.getString(2));
                product.setDescription(cursor.getString(3));
                product.setPermalink(cursor.getString(4));
                results.add(product);
            }
            cursor.close();
        }
        // Closed even when the cursor was null, so each load opens and closes its own helper.
        helper.close();
        return  results;
    }


    private ArrayList<Brand> loadBrands()
    {
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        Cursor cursor = helper.queryFirstRow("SELECT * FROM Indexes WHERE type='brand'");
        ArrayList<Brand> results = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The name and, from the stored link column, the slug are read from the row for
                // brands.
                Brand brand = new Brand();
                brand.setName(cursor.getString(2));
                // Brands and categories keep only the slug cut from the link; the description
                // column is not read for them.
                brand.setSlug(lastSegment(cursor.getString(4)));
                results.add(brand);
            }
            while (cursor.moveToNext()) {
                Brand brand = new Brand();
                brand.setName(cursor.getString(2));
                brand.setSlug(lastSegment(cursor.getString(4)));
                results.add(brand);
            }
            cursor.close();
        }
        helper.close();
        return  results;
    }

    private ArrayList<Category> loadCategories()
    {
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        Cursor cursor = helper.queryFirstRow("SELECT * FROM Indexes WHERE type= 'category'");
        ArrayList<Category> results = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Category category = new Category();
                category.setName(cursor.getString(2));
                category.setSlug(lastSegment(cursor.getString(4)));
                results.add(category);
            }
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setName(cursor.getString(2));
                category.setSlug(lastSegment(cursor.getString(4)));
                results.add(category);
            }
            cursor.close();
        }
        helper.close();
        return  results;
    }
    // The slug is the last segment of a stored link such as "https://shop.example/brand/<slug>".
    private static String lastSegment(String link) {
        // With no '/', lastIndexOf gives -1 and the whole link is returned. A link ending in '/'
        // gives an empty slug, and a null link throws NullPointerException.
        return link.substring(link.lastIndexOf('/') + 1);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        com.google.firebase.appindexing.Indexable[] items = null;
        ArrayList<com.google.firebase.appindexing.Indexable> results =  new ArrayList<>();
        ArrayList<Product> products = loadProducts();
        for (Product product:products)
        {
            // The suffix tells the three kinds apart in the index, so a product named X is indexed
            // as "X Product".
            com.google.firebase.appindexing.Indexable indexable = com.google.firebase.appindexing.builders.Indexables.noteDigitalDocumentBuilder()
                    .setName(product.getName()+" Product")
                    .setText(product.getDescription())
                    .setUrl(product.getPermalink())
                    .build();
            results.add(indexable);
        }
        ArrayList<Brand> brands = loadBrands();
        for (Brand brand : brands)
        {
            com.google.firebase.appindexing.Indexable indexable = com.google.firebase.appindexing.builders.Indexables.noteDigitalDocumentBuilder()
                    .setName(brand.getName()+" Brand")
                    .setUrl("https://shop.example/brand/"+brand.getSlug())
                    .build();
            results.add(indexable);
        }
        ArrayList<Category> categories = loadCategories();
        for (Category category : categories)
        {
            com.google.firebase.appindexing.Indexable indexable = com.google.firebase.appindexing.builders.Indexables.noteDigitalDocumentBuilder()
                    .setName(category.getName()+" Category")
                    .setUrl("https://shop.example/product-category/"+category.getSlug())
                    .build();
            results.add(indexable);
        }
        // With nothing queued, no update is sent and the table is left alone.
        if(results.size()>0) {
            items = new com.google.firebase.appindexing.Indexable[results.size()];
            // toArray fills and returns the presized array, since it has exactly results.size()
            // slots.
            items = results.toArray(items);
            // update returns a Task that is not awaited, so the rows are deleted below whatever
            // its outcome.
            com.google.firebase.appindexing.FirebaseAppIndex.getInstance().update(items);
            DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
            // Deletes every Indexes row, including any row inserted after the loads above ran.
            helper.executeSafely("DELETE FROM Indexes");
            helper.close();
        }
    }
}
