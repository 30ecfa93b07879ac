/*
 * Hosts one product list fragment, built from the launching intent's serializable "map" extra and
 * its "Title" string. The fragment is added under the tag "ProductList" into the layout's content
 * container.
 */
package ir.valsanor.fiza.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import ir.valsanor.fiza.R;
import ir.valsanor.fiza.fragments.ProductListFragment;

import java.util.HashMap;

public class ProductsListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_list);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The extra is cast to HashMap<String,String> without a check. If the intent lacks it,
        // getSerializableExtra yields null and that null is passed on.
        transaction.add(R.id.content, ProductListFragment.newInstance((HashMap<String,String>)getIntent().getSerializableExtra("map"),getIntent().getStringExtra("Title")),"ProductList");
        transaction.commit();
    }
}
