/*
 * Supplies the four browse tabs of a view pager, with localized titles. getItem builds each tab's
 * fragment on demand and records it by position in registeredFragments, which callers reach
 * through getFragments. The search query goes only to the tab chosen as initialTab, except the
 * chapters tab, which always receives it. Position order must stay in step across titles, the
 * getItem cases and pageCount.
 */
package org.dortetor.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import org.dortetor.R;
import org.dortetor.browse.BrowseFragment;
import org.dortetor.browse.ChapterListFragment;
import org.dortetor.commons.PagerSlidingTabStrip;

/**
 * A {@link FragmentStatePagerAdapter} that creates the fragment of each tab.
 */
public class TabsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Maps each tab position to the last fragment getItem built for it. put replaces any older
	 * entry when a page is recreated.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	
	private Context context;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	
	/**
	 * Position of the tab that should receive the query, compared against 0, 2 and 3 in getItem.
	 */
	private int initialTab;
	private String query;
	
	/**
	 * Filled in the constructor. Its index order must match the cases in getItem.
	 */
	private String[] titles = {"", "", "", ""};
	
	/**
	 * Must equal the length of titles and the number of cases in getItem. Otherwise getPageTitle
	 * or getItem would fail for some position.
	 */
	private final int pageCount = 4;
	
	public TabsPagerAdapter(FragmentManager fm, Context context, PagerSlidingTabStrip tabStrip, 
			ViewPager viewPager, int initialTab, String query) {
		
		super(fm);
		this.context = context;
		this.tabStrip = tabStrip;
		this.viewPager = viewPager;
		this.initialTab = initialTab;
		this.query = query;
		
		// Titles for positions 0 to 3, in the same order the fragments are built below.
		this.titles[0] = context.getString(R.string.subcategories);
		this.titles[1] = context.getString(R.string.chapters);
		this.titles[2] = context.getString(R.string.blocks);
		this.titles[3] = context.getString(R.string.categories);
	}
	
	public SparseArray<Fragment> getFragments() {
		return registeredFragments;
	}
	
	@Override
	public int getCount() {
		return pageCount;
	}
	
	@Override
	public Fragment getItem(int position) {
		
		Fragment fragment = null;
		
		// The tab position and the BrowseFragment mode do not match. Position 0 uses mode 2,
		// position 2 uses mode 0 and position 3 uses mode 1.
		switch (position) {
		
			case 0:
				// For example, with initialTab 2, this tab is built with a null query and only
				// position 2 filters.
				if (initialTab == 0) {
					fragment = BrowseFragment.newInstance(2, query);
				} else {
					fragment = BrowseFragment.newInstance(2, null);
				}
				registeredFragments.put(position, fragment);
				break;
				
			case 1:
				// There is no initialTab check here, so the chapters tab always gets the query,
				// which may itself be null.
				fragment = ChapterListFragment.newInstance(query);
				registeredFragments.put(position, fragment);
				break;
				
			case 2:
				if (initialTab == 2) {
					fragment = BrowseFragment.newInstance(0, query);
				} else {
					fragment = BrowseFragment.newInstance(0, null);
				}
				registeredFragments.put(position, fragment);
				break;
				
			case 3:
				if (initialTab == 3) {
					fragment = BrowseFragment.newInstance(1, query);
				} else {
					fragment = BrowseFragment.newInstance(1, null);
				}
				registeredFragments.put(position, fragment);
				break;
				
			default:
				// This is reached only for positions outside 0 to 3, which the pager never asks
				// for while getCount returns 4.
				throw new IllegalArgumentException("The item position should be less or equal to:" + pageCount);
		}
		
		return fragment;
	}
		
	@Override
	public CharSequence getPageTitle(int position) {
		// Throws ArrayIndexOutOfBoundsException for a position outside 0 to 3.
		return titles[position];
	}

}
