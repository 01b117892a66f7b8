/*
 * Backs a list of blocks. Each row shows the block's start and end codes joined by a hyphen, with
 * its description below. Rows are inflated once and then recycled through a view holder stored in
 * the view's tag.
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
import org.dortetor.model.CategoryItem;

public class AllCategoryAdapter extends BaseAdapter {

	/**
	 * This is the caller's own list, not a copy, so changes made to it later are seen by getCount
	 * and getView.
	 */
	private ArrayList<CategoryItem> items;
	private Context context;
	
	/**
	 * Caches the row's two text views so that recycled rows skip the findViewById lookups.
	 */
	private class CategoryViewHolder {
		TextView cidView;
		TextView descricaoView;
	}
	
	public AllCategoryAdapter(ArrayList<CategoryItem> itens, Context context) {
		super();
		this.items = itens;
		this.context = context;
	}

	public ArrayList<CategoryItem> getItems() {
		return items;
	}
	
	public CategoryItem getCategory(int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the block's own itemId as the row id instead of its position.
		return items.get(position).getItemId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CategoryViewHolder holder;
		CategoryItem currentItem = items.get(position);
		
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Uses the same row layout as the standard list. Passing null as the root returns the
			// row unattached.
			convertView = layoutInflater.inflate(R.layout.item_list_all_standard, null);
			
			holder = new CategoryViewHolder();
			holder.cidView = (TextView) convertView.findViewById(R.id.cidTextView);
			holder.descricaoView = (TextView) convertView.findViewById(R.id.descricaoTextView);
			
			// The tag is what lets the else branch below recover the holder when the list hands
			// back a recycled row.
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}
		
		// For example, start "A00" and end "A09" display as "A00-A09".
		holder.cidView.setText(currentItem.getStartCode() + "-" + currentItem.getEndCode());
		holder.descricaoView.setText(currentItem.getDescription());
		
		return convertView;
	}

}
