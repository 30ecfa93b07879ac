/*
 * Shows products in one of two row layouts, chosen once for the whole adapter by the constructor's
 * viewType. onCreateViewHolder inflates the matching holder, and onBindViewHolder fills its name,
 * price, struck-through old price and first image. Product rows also show a countdown to a
 * validUntil meta date. Each holder stores its bound position, and its click listener uses that
 * position to open ProductDetails for the product.
 */
package ir.valsanor.fiza.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ir.valsanor.fiza.Activities.ProductDetails;
import ir.valsanor.fiza.Helpers.OnlineClock;
import ir.valsanor.fiza.Helpers.PersianUtils;
import ir.valsanor.fiza.Models.Product;
import ir.valsanor.fiza.Models.ProductImage;
import ir.valsanor.fiza.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * VIEW_GENERAL uses item_list_item with ItemViewHolder. VIEW_PRODUCT uses product_list_item
     * with ProductViewHolder, which adds the countdown.
     */
    final private int VIEW_GENERAL = 0;
    final private int VIEW_PRODUCT = 1;

    private Context context;
    private List<Product> products;
    /**
     * Every row shares this one kind, because getItemViewType returns it for every position.
     */
    private int viewType = VIEW_GENERAL;

    public ProductAdapter(final Context context, final List<Product> products, final int viewType) {
        this.products = products;
        this.viewType = viewType;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The list must not be null. It is read by reference, so it must not change without a
        // notify call.
        return products.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
        // The product is looked up before the switch, so both branches read the same entry.
        final Product product = products.get(i);

        // Switches on the holder's own type, which is the one onCreateViewHolder built, so each
        // cast below matches its holder class.
        switch (holder.getItemViewType()) {
            case VIEW_GENERAL:
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.nameView.setText(product.getName());
                // Converts the price to Persian digits and adds the currency word after it.
                itemViewHolder.priceView.setText(PersianUtils.toPersianDigits(product.getPrice()) + " تومان");

				// The temporary regular price is struck through only when it parses as a number
				// above the current price. For example, price 90000 and meta 120000 shows 120000
				// crossed out. It is cleared first, so a reused row keeps no earlier product's old price.
				itemViewHolder.oldPriceView.setText("");
				// Any exception thrown here is swallowed and the old price stays blank. For
				// example, Float.valueOf throws NumberFormatException on a non-numeric price or
				// meta value.
				try {
					if (product.getMetaByKey("_regular_price_tmp").length() > 0 &&
						            Float.valueOf(product.getPrice()) < Float.valueOf(product.getMetaByKey("_regular_price_tmp"))) {
						itemViewHolder.oldPriceView.setText(PersianUtils.toPersianDigits(product.getMetaByKey("_regular_price_tmp")) + " تومان");
						itemViewHolder.oldPriceView.setPaintFlags(itemViewHolder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}

	            } catch (Exception ex) {}

	            // This runs after the temporary-price step, so any non-empty regular price
	            // overwrites it. With regular price 150000 and meta 120000, the row shows 150000
	            // struck through, even if that is not above the current price.
	            if (product.getRegular_price() != null && product.getRegular_price().length() > 0) {
		            itemViewHolder.oldPriceView.setText(PersianUtils.toPersianDigits(product.getRegular_price()) + " تومان");
		            itemViewHolder.oldPriceView.setPaintFlags(itemViewHolder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	            }

                // Only the image at position 0 is loaded. The loop stops at the first match, and a
                // product without one gets no load.
                // A reused row's earlier load is cancelled and its picture cleared first.
                Picasso.with(context).load((String) null).into(itemViewHolder.imageView);
                for (final ProductImage image : product.getImages()) {
                    if (image.getPosition() != 0) continue;

		            // When the MainID meta is non-empty, the raw source is loaded and resized to
		            // 250 by 375 pixels. Otherwise getSrc() is loaded at its own size.
		            if (product.getMetaByKey("MainID").length() > 0) {
		                Picasso.with(context).load(image.getRawSrc()).resize(250, 375).into(itemViewHolder.imageView);
		            } else
		                Picasso.with(context).load(image.getSrc()).into(itemViewHolder.imageView);

                    break;
                }
                // Read later by the click listener set in the constructor, so a tap opens the
                // product bound most recently.
                itemViewHolder.position = i;

                break;
            case VIEW_PRODUCT:
                final ProductViewHolder productViewHolder = (ProductViewHolder) holder;
                productViewHolder.nameView.setText(product.getName());
                productViewHolder.priceView.setText(PersianUtils.toPersianDigits(product.getPrice()) + " تومان");

				// Uses the same price rules as the general branch: the row is cleared, then the
				// temporary price is struck through if it is higher, then a non-empty regular
				// price overrides it.
				productViewHolder.oldPriceView.setText("");
				try {
					if (product.getMetaByKey("_regular_price_tmp").length() > 0 &&
						            Float.valueOf(product.getPrice()) < Float.valueOf(product.getMetaByKey("_regular_price_tmp"))) {
						productViewHolder.oldPriceView.setText(PersianUtils.toPersianDigits(product.getMetaByKey("_regular_price_tmp")) + " تومان");
						productViewHolder.oldPriceView.setPaintFlags(productViewHolder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);						
					}
				} catch (Exception ex) {} 	

				if (product.getRegular_price() != null && product.getRegular_price().length() > 0) {
					productViewHolder.oldPriceView.setText(PersianUtils.toPersianDigits(product.getRegular_price()) + " تومان");
					productViewHolder.oldPriceView.setPaintFlags(productViewHolder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}

                // Uses the same image rule as the general branch: any earlier load is cancelled,
                // then only the position-0 image is loaded.
                Picasso.with(context).load((String) null).into(productViewHolder.imageView);
                for (final ProductImage image : product.getImages()) {
                    if (image.getPosition() != 0) continue;

		            if (product.getMetaByKey("MainID").length() > 0) {
		                Picasso.with(context).load(image.getRawSrc()).resize(250, 375).into(productViewHolder.imageView);
		            } else
		                Picasso.with(context).load(image.getSrc()).into(productViewHolder.imageView);

                    break;
                }

                // The countdown appears only when the validUntil meta is non-empty. Otherwise the
                // timer container is hidden, which also resets a reused row.
                if (product.getMetaByKey("validUntil") != null &&
                                product.getMetaByKey("validUntil").length() > 0) {
                    productViewHolder.timerView.setVisibility(View.VISIBLE);
                    String sdate = product.getMetaByKey("validUntil");
                    // Expects month/day/year with a 24-hour time. Text in any other form throws
                    // ParseException, which hides the timer instead of showing a wrong value.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    try {
                        Date date = sdf.parse(sdate);
                        // The label text comes from PersianUtils.formatDuration, given the date
                        // from OnlineClock.getOnlineDate and the parsed deadline.
                        productViewHolder.validUntilView.setText(PersianUtils.formatDuration(OnlineClock.getOnlineDate(context, ""), date));
                    } catch (ParseException ex) {
                        productViewHolder.timerView.setVisibility(View.GONE);
                    }
                } else productViewHolder.timerView.setVisibility(View.GONE);

                // Read by the click listener, as in the general branch.
                productViewHolder.position = i;

                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Builds the holder that matches viewType. Any value other than the two constants falls
        // back to the general layout.
        switch (viewType) {
            case VIEW_GENERAL:
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_item, viewGroup, false);
                viewHolder = new ItemViewHolder(view);
                break;
            case VIEW_PRODUCT:
                final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_list_item, viewGroup, false);
                viewHolder = new ProductViewHolder(v);
                break;
            default:
                final View v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_item, viewGroup, false);
                viewHolder = new ItemViewHolder(v2);
                break;
        }

        return viewHolder;
    }


    /**
     * A general row: name, price, old price and image, looked up once by view id.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public TextView nameView;
        public TextView priceView;
        public TextView oldPriceView;
        public ImageView imageView;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.PersianName);
            priceView = (TextView) itemView.findViewById(R.id.price);
            oldPriceView = (TextView) itemView.findViewById(R.id.oldPrice);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            // The listener is set once for each holder, not on each bind. It reads position when
            // tapped and starts ProductDetails with the product id under the "ItemID" extra.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(context, ProductDetails.class);
                    intent.putExtra("ItemID", products.get(position).getId());
                    context.startActivity(intent);
                }
            });
        }
    }


    /**
     * A product row: the general row's views plus the timer container and its validUntil label.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public TextView nameView;
        public TextView priceView;
        public TextView oldPriceView;
        public ImageView imageView;

        public TextView validUntilView;
        public View timerView;

        public ProductViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.PersianName);
            priceView = (TextView) itemView.findViewById(R.id.price);
            oldPriceView = (TextView) itemView.findViewById(R.id.oldPrice);
            imageView = (ImageView) itemView.findViewById(R.id.image);

            validUntilView = (TextView) itemView.findViewById(R.id.validUntil);
            timerView = itemView.findViewById(R.id.timer);

            // Works like the general row's listener: it reads position when tapped and opens
            // ProductDetails with the product's id.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(context, ProductDetails.class);
                    intent.putExtra("ItemID", products.get(position).getId());
                    context.startActivity(intent);
                }
            });
        }
    }

}
