/*
 * Shows cart items as rows with an image, name, attributes, count and line total. The plus and
 * minus buttons keep an item's count within 1 to 15 and refresh the row. They also recompute the
 * screen total through the static Cart.updateTotal and write the new count to the Cart table by
 * varid. The delete button removes the table row and the list entry, then refreshes the list.
 * Holders read the enclosing adapter's items and context and use the position saved at bind time.
 */
package ir.valsanor.fiza.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ir.valsanor.fiza.Activities.Cart;
import ir.valsanor.fiza.Helpers.DatabaseHelper;
import ir.valsanor.fiza.Models.CartItem;
import ir.valsanor.fiza.R;

import java.util.List;

public class CartListAdapter extends RecyclerView.Adapter {
    public class  CartViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView image;
        public TextView priceView;
        public  TextView nameView;
        public TextView attView;
        public TextView countView;
        public TextView totalView;

        /**
         * Adapter position from the last bindItem; all three buttons use it to pick the item.
         */
        public  int position =0;
        public CartViewHolder(View v)
        {
            super(v);
            image = (ImageView)v.findViewById(R.id.ItemImage);
            priceView = (TextView)v.findViewById(R.id.itemPrice);
            nameView = (TextView)v.findViewById(R.id.itemName);
            attView = (TextView)v.findViewById(R.id.itemAtt);
            countView = (TextView)v.findViewById(R.id.itemCount);
            totalView = (TextView)v.findViewById(R.id.totalPrice);

            v.findViewById(R.id.btn_inc)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CartItem item = items.get(position);
                            // The count stops at 15: at 14 a tap gives 15, and at 15 the tap does
                            // nothing.
                            if(item.getCount()<15) {
                                item.setCount(item.getCount()+1);
                                countView.setText(String.valueOf(item.getCount()));
                                totalView.setText(String.valueOf(item.getTotal())+ " تومان ");
                                Cart.updateTotal();
                                DatabaseHelper helper = new DatabaseHelper(context);
                                // The count and varid are concatenated into the statement as
                                // numbers, and the row is matched by varid alone.
                                String query = "UPDATE Cart SET count="+items.get(position).getCount()+" WHERE varid="+items.get(position).getVarID();
                                helper.executeSafely(query);
                                helper.close();
                            }
                        }
                    });
            v.findViewById(R.id.btn_dec).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CartItem item = items.get(position);
                    // The count never goes below 1; only the delete button removes an item.
                    if(item.getCount()>1) {
                        item.setCount(item.getCount()-1);
                        countView.setText(String.valueOf(item.getCount()));
                        totalView.setText(String.valueOf(item.getTotal())+ " تومان ");
                        Cart.updateTotal();
                        DatabaseHelper helper = new DatabaseHelper(context);
                        String query = "UPDATE Cart SET count="+items.get(position).getCount()+" WHERE varid="+items.get(position).getVarID();
                        helper.executeSafely(query);
                        helper.close();
                    }
                }
            });
            v.findViewById(R.id.deleteFromCart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseHelper helper = new DatabaseHelper(context);
                    String query = "DELETE FROM Cart WHERE varid="+items.get(position).getVarID();
                    helper.executeSafely(query);
                    helper.close();
                    // The database row is deleted first. Removing from items also changes the list
                    // passed to the constructor, since the adapter keeps that reference.
                    items.remove(position);
                    // A full refresh rebinds the remaining rows, so each holder's saved position
                    // matches the shortened list.
                    CartListAdapter.this.notifyDataSetChanged();
                    // Rebinding updates the total too, but not when the last row is gone.
                    Cart.updateTotal();
                }
            });
        }
    }


    /**
     * Package-private fields read by the holders' listeners.
     */
    Context context ;
    List<CartItem> items;

    public CartListAdapter(Context c, List<CartItem> items)
    {
        super();
        this.items = items;
        this.context = c;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CartViewHolder createCartViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cart_list_item, parent, false);
        return  new CartViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CartViewHolder) holder, position);
    }

    public void  bindItem(CartViewHolder holder, int position)
    {
        // Holders are kept out of the recycle pool, so views changed here, such as the hidden
        // attribute line, are not handed to other items.
        holder.setIsRecyclable(false);
        CartItem item = items.get(position);
        holder.position = position;
        holder.countView.setText(String.valueOf(item.getCount()));
        holder.nameView.setText(item.getItem().getName());
        // The literal string "NULL" marks an item without attributes; for such an item the
        // attribute line is hidden.
        if(!item.getAtt().equals("NULL"))
        holder.attView.setText(item.getAtt());
        else
        holder.attView.setVisibility(View.GONE);
        holder.totalView.setText(String.valueOf(item.getTotal())+ " تومان ");
        // Runs on each bind, so the screen total is recomputed as rows are shown.
        Cart.updateTotal();
        // Loads the first image into the row; an item with an empty image list throws
        // IndexOutOfBoundsException here.
        Picasso.with(context)
                .load(item.getItem().getImages().get(0).getSrc())
                .into(holder.image);
        holder.priceView.setText(String.valueOf(item.getItem().getPrice() +" تومان "));
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCartViewHolder(parent,viewType);
    }
}
