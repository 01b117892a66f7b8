/*
 * Backs a list of standard items. Each row shows the item's code exactly as stored, with its
 * description below. Inflated rows keep a holder in their tag and are refilled on each call,
 * because the list reuses them for other positions.
 */
package org.dortetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.dortetor.R;
import org.dortetor.model.StandardItem;

public class AllStandardAdapter extends BaseAdapter {
	
	/**
	 * This is the caller's list reference, not a copy. Edits made through getItems change what the
	 * adapter reports.
	 */
	private ArrayList<StandardItem> items;
	private Context context;
	
	/**
	 * Holds the looked-up text views so a recycled row can be refilled without searching its view
	 * tree again.
	 */
	private class StandardViewHolder {
		TextView cidView;
		TextView descricaoView;
	}
	
	public AllStandardAdapter(ArrayList<StandardItem> itens, Context context) {
		super();
		this.items = itens;
		this.context = context;
	}

	public ArrayList<StandardItem> getItems() {
		return items;
	}
	
	public StandardItem getStandard(int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getStandard(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id comes from the model's itemId, so it stays the same for an item even if the
		// list is reordered.
		return items.get(position).getItemId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		StandardViewHolder holder;
		StandardItem currentItem = items.get(position);
		
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Shares its row layout with the block adapter, so both lists look the same.
			convertView = layoutInflater.inflate(R.layout.item_list_all_standard, null);
			
			holder = new StandardViewHolder();
			holder.cidView = (TextView) convertView.findViewById(R.id.cidTextView);
			holder.descricaoView = (TextView) convertView.findViewById(R.id.descricaoTextView);
			
			convertView.setTag(holder);
		} else {
			holder = (StandardViewHolder) convertView.getTag();
		}
		
		// Unlike the subcategory adapters, no dot is inserted into the code.
		holder.cidView.setText(currentItem.getCode());
		holder.descricaoView.setText(currentItem.getDescription());
		
		return convertView;
	}
	
}
