/*
 * Shows sizes as checkable rows and keeps exactly one selected after any tap. The choice lives in
 * each Size's flag, so bindSize reads it again on every bind.
 */
package ir.valsanor.fiza.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import ir.valsanor.fiza.Models.Size;
import ir.valsanor.fiza.R;

import java.util.List;

/**
 * Single-choice size picker. The choice is kept in each Size's selected flag.
 */
public class SizeAdapter extends RecyclerView.Adapter<SizeAdapter.SizeViewHolder> {

	private Context context;
	private List<Size> sizes;

	public SizeAdapter(final Context context, final List<Size> sizes) {
		this.sizes = sizes;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		// The list must not be null.
		return sizes.size();
	}

	@Override
	public SizeViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
		return inflateViewHolder(viewGroup, i);
	}

	public SizeViewHolder inflateViewHolder(final ViewGroup viewGroup, final int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.size_list_item, viewGroup, false);
		SizeViewHolder holder = new SizeViewHolder(v);
		return holder;
	}

	@Override
	public void onBindViewHolder(final SizeViewHolder holder, final int i) {
		bindSize(holder, i);
	}

	/**
	 * Sets the label and check state from the model, then adds a listener tied to this bind's
	 * position.
	 */
	public void bindSize(final SizeViewHolder holder, final int position) {
		holder.sizeView.setText(sizes.get(position).getValue());
		holder.sizeView.setChecked(sizes.get(position).isSelected());
		holder.position = position;
		// A new listener replaces the row's previous one, so the captured position is the one from
		// the latest bind.
		holder.sizeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// only one size can be selected at a time
				for (final Size size : sizes){
					size.setSelected(false);
				}
				// Marks the tapped size only after every size has been cleared. For example,
				// tapping index 2 while index 0 is selected leaves only index 2 set.
				sizes.get(position).setSelected(true);
				// Rebinds every row so the old checkmark clears and the new one shows. Refreshing
				// only the tapped row would leave the previous checkmark on screen.
				notifyDataSetChanged();
			}
		});
	}


	public class SizeViewHolder extends RecyclerView.ViewHolder {

		public CheckedTextView sizeView;
		int position;

		public SizeViewHolder(View itemView) {
			super(itemView);
			sizeView = (CheckedTextView) itemView.findViewById(R.id.sizeTV);
		}
	}


}
