/*
 * Shows orders as rows of id, shipping name and status text. onCreateViewHolder inflates
 * order_list_item through inflateViewHolder, and onBindViewHolder fills the row through bindOrder
 * from the list given to the constructor. Each label gets a fixed English prefix before its value.
 */
package ir.valsanor.fiza.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.valsanor.fiza.Models.Order;
import ir.valsanor.fiza.R;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

	private Context context;
	private List<Order> orders;

	public OrderAdapter(final Context context, final List<Order> orders) {
		this.orders = orders;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		// The list must not be null, because its size is read directly.
		return orders.size();
	}

	@Override
	public OrderViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
		return inflateViewHolder(viewGroup, i);
	}

	public OrderViewHolder inflateViewHolder(final ViewGroup viewGroup, final int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_item, viewGroup, false);
		OrderViewHolder holder = new OrderViewHolder(v);
		return holder;
	}

	@Override
	public void onBindViewHolder(final OrderViewHolder holder, final int i) {
		bindOrder(holder, i);
	}

	public void bindOrder(final OrderViewHolder holder, final int position) {
		// Marks this holder as not recyclable, so RecyclerView will not reuse its view for another
		// position once the row scrolls away.
		holder.setIsRecyclable(false);
		final Order order = orders.get(position);
		holder.position = position;
		holder.orderIdView.setText("id : " + String.valueOf(order.getId()));
		// Joins the shipping first and last names with one space. getShipping() must return a
		// non-null value for every order in the list.
		holder.nameView.setText("name : " + order.getShipping().getFirst_name() + " " + order.getShipping().getLast_name());
		holder.statusView.setText("status : " + order.getStatus());
	}


	/**
	 * The fields are public and are filled once from order_list_item by view id.
	 */
	public class OrderViewHolder extends RecyclerView.ViewHolder {
		public int position;
		public TextView orderIdView;
		public TextView nameView;
		public TextView statusView;

		public OrderViewHolder(View itemView) {
			super(itemView);
			orderIdView = (TextView) itemView.findViewById(R.id.order_id);
			nameView = (TextView) itemView.findViewById(R.id.name);
			statusView = (TextView) itemView.findViewById(R.id.status);
		}
	}


}
