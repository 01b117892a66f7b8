/*
 * Backs the chapter list. Each row shows the chapter number, the code range as "start-end" and a
 * description. Rows are inflated once and refilled on reuse through a holder kept in the view's
 * tag.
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
import org.dortetor.model.Chapter;

public class ChapterAdapter extends BaseAdapter {

	/**
	 * This is the caller's list, held by reference and not copied.
	 */
	private ArrayList<Chapter> items;
	private Context context;
	
	/**
	 * Caches the three text views of a chapter row for reuse.
	 */
	private class ChapterViewHolder {
		TextView idView;
		TextView cidView;
		TextView descricaoView;
	}
	
	public ChapterAdapter(ArrayList<Chapter> itens, Context context) {
		super();
		this.items = itens;
		this.context = context;
	}
	
	public Chapter getChapter(int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getChapter(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the chapter's itemId as the row id, which is not necessarily its chapterNumber.
		return items.get(position).getItemId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ChapterViewHolder holder;
		Chapter currentItem = items.get(position);
		
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Passing null as the root returns the inflated row unattached. The list takes it from
			// the return value.
			convertView = layoutInflater.inflate(R.layout.item_list_all_capitulos, null);
			
			holder = new ChapterViewHolder();
			holder.idView = (TextView) convertView.findViewById(R.id.idTextView);
			holder.cidView = (TextView) convertView.findViewById(R.id.cidTextView);
			holder.descricaoView = (TextView) convertView.findViewById(R.id.descricaoTextView);
			
			convertView.setTag(holder);
		} else {
			holder = (ChapterViewHolder) convertView.getTag();
		}
		
		// The int is converted to a String first. Passing a bare int to TextView.setText would be
		// read as a string resource id instead of text.
		holder.idView.setText(String.valueOf(currentItem.getChapterNumber()));
		// For example, a chapter from "A00" to "B99" shows "A00-B99".
		holder.cidView.setText(currentItem.getStartCode() + "-" + currentItem.getEndCode());
		holder.descricaoView.setText(currentItem.getDescription());
		
		return convertView;
	}
}
