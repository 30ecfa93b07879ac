/*
 * Shows contacts as rows with a name, a number and a checkbox, and a tap on a row toggles that
 * contact's selected flag. The flag is kept on each Contact, not in the row, so bindContact reads
 * it again whenever a reused row is bound. Callers can read the choices from the same list they
 * passed in.
 */
package ir.valsanor.fiza.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.valsanor.fiza.Models.Contact;
import ir.valsanor.fiza.R;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {


	/**
	 * Kept by reference and may be null, in which case the list shows no rows.
	 */
	private List<Contact> contacts;

	public ContactAdapter(List<Contact> contacts) {
		this.contacts = contacts;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so RecyclerView never asks to bind a position in it.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateViewHolder(viewGroup, i);
	}

	public ContactViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_list_item, viewGroup, false);
		ContactViewHolder holder = new ContactViewHolder(v);
		return holder;
	}

	@Override
	public void onBindViewHolder(ContactViewHolder contactViewHolder, int i) {
		bindContact(contactViewHolder, i);
	}

	public void bindContact(final ContactViewHolder holder, final int position) {
		final Contact contact = contacts.get(position);
		holder.nameView.setText(contact.getName());
		holder.numberView.setText(contact.getNumber());
		holder.checkBox.setChecked(contact.isSelected());
		// Each bind sets a new listener that replaces the row's previous one, so a tap always acts
		// on the contact bound last. The model flag is flipped first and the checkbox is then set
		// from it, so the two cannot drift apart.
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contact.setSelected(!contact.isSelected());
				holder.checkBox.setChecked(contact.isSelected());
			}
		});
	}


	public class ContactViewHolder extends RecyclerView.ViewHolder {
		private View rootView;
		private TextView nameView;
		private TextView numberView;
		private CheckBox checkBox;

		private ContactViewHolder(View itemView) {
			super(itemView);
			this.rootView = itemView;
			nameView = (TextView) itemView.findViewById(R.id.name);
			numberView = (TextView) itemView.findViewById(R.id.number);
			checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
		}
	}


}
