/*
 * Backs a list of subcategories in which each row shows a formatted code, a title and a favorite
 * marker. The list held is the caller's own, and setSubcategory replaces an entry in place. That
 * lets a changed item, such as one whose favorite flag was toggled, appear when rows are next
 * drawn. Rows are recycled through a holder kept in the view's tag.
 */
package org.dortetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.dortetor.R;
import org.dortetor.model.SubcategoryItem;

public class AllSubcategoryAdapter extends BaseAdapter {

	private ArrayList<SubcategoryItem> items;
	private Context context;
	
	private class AllSubcategoryViewHolder {
		TextView cidView;
		TextView descricaoView;
		/**
		 * Marker shown only for items flagged as favorite.
		 */
		ImageView favoriteView;
	}
	
	public AllSubcategoryAdapter(ArrayList<SubcategoryItem> itens, Context context) {
		super();
		this.items = itens;
		this.context = context;
	}

	public ArrayList<SubcategoryItem> getItems() {
		return items;
	}
	
	public SubcategoryItem getSubcategory(int position) {
		return items.get(position);
	}
	
	/**
	 * Replaces the entry at this position in the shared list. The position must already exist, or
	 * ArrayList.set throws.
	 */
	public void setSubcategory(int position, SubcategoryItem item) {
		items.set(position, item);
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
		return items.get(position).getItemId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AllSubcategoryViewHolder holder;
		SubcategoryItem currentItem = items.get(position);
		
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// This layout must contain favoriteImageView, because the holder depends on it along
			// with the two text views.
			convertView = layoutInflater.inflate(R.layout.item_list_all_subcategorias, null);
			
			holder = new AllSubcategoryViewHolder();
			holder.cidView = (TextView) convertView.findViewById(R.id.cidTextView);
			holder.descricaoView = (TextView) convertView.findViewById(R.id.descricaoTextView);
			holder.favoriteView = (ImageView) convertView.findViewById(R.id.favoriteImageView);
			
			convertView.setTag(holder);
		} else {
			holder = (AllSubcategoryViewHolder) convertView.getTag();
		}
		
		// The code must not be null, because length() is called on it. Only codes of exactly four
		// characters get a dot after the third character; any other length is shown unchanged.
		if (currentItem.getCode().length() == 4) {
			String code = currentItem.getCode();
			// For example, "A001" becomes "A00" + "." + "1", giving "A00.1". "A00" would be shown
			// as it is.
			String finalCode = code.substring(0, 3) + "." + code.substring(3, code.length());
			holder.cidView.setText(finalCode);
		} else {
			holder.cidView.setText(currentItem.getCode());
		}
		
		// Both branches are needed. A recycled row still carries the visibility set for its
		// previous item, so a non-favorite could otherwise show the star. INVISIBLE keeps the
		// marker's space, so rows stay aligned.
		if (currentItem.isFavorite()) {
			holder.favoriteView.setVisibility(View.VISIBLE);
		} else {
			holder.favoriteView.setVisibility(View.INVISIBLE);
		}
		
		holder.descricaoView.setText(currentItem.getTitle());
		
		return convertView;
	}

}
