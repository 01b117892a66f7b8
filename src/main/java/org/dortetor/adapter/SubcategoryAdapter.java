/*
 * Backs a plain subcategory list. Each row shows a code and a title, and there is no favorite
 * marker. A four-character code gets a dot after its third character, and any other code is shown
 * as it is. Rows are recycled through a holder kept in the view's tag.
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
import org.dortetor.model.SubcategoryItem;

public class SubcategoryAdapter extends BaseAdapter {

	/**
	 * This is the caller's list by reference. Changes to it affect the counts and rows reported
	 * here.
	 */
	private ArrayList<SubcategoryItem> items;
	private Context context;
	
	/**
	 * Holds the two text views so a recycled row can be refilled cheaply.
	 */
	private class SubcategoryViewHolder {
		TextView cidView;
		TextView descricaoView;
	}
	
	public SubcategoryAdapter(ArrayList<SubcategoryItem> itens, Context context) {
		super();
		this.items = itens;
		this.context = context;
	}
	
	public SubcategoryItem getSubcategory(int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getSubcategory(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the subcategory's itemId, not its list position.
		return items.get(position).getItemId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SubcategoryViewHolder holder;
		SubcategoryItem currentItem = items.get(position);
		
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Uses its own row layout, not the one with the favorite image.
			convertView = layoutInflater.inflate(R.layout.item_list_subcategories, null);
			
			holder = new SubcategoryViewHolder();
			holder.cidView = (TextView) convertView.findViewById(R.id.cidTextView);
			holder.descricaoView = (TextView) convertView.findViewById(R.id.descricaoTextView);
			
			convertView.setTag(holder);
		} else {
			holder = (SubcategoryViewHolder) convertView.getTag();
		}
		
		// The code must be non-null because length() is called on it. For example, "J450" is shown
		// as "J45.0", while "J45" is shown unchanged.
		if (currentItem.getCode().length() == 4) {
			String code = currentItem.getCode();
			String finalCode = code.substring(0, 3) + "." + code.substring(3, code.length());
			holder.cidView.setText(finalCode);
		} else {
			holder.cidView.setText(currentItem.getCode());
		}
		// The title is shown, not the description field.
		holder.descricaoView.setText(currentItem.getTitle());
		
		return convertView;
	}

}
