/*
 * Plain data holder for one subcategory entry. The adapters read code, title, favorite and itemId
 * from it. Several other fields, such as description, parentCode, notes, extra and subtitle, can
 * be set but have no getters.
 */
package org.dortetor.model;

public class SubcategoryItem {
	
	private int itemId;
	private int categoryId;
	
	/**
	 * Four-character codes are displayed with a dot after the third character, for example "A001"
	 * as "A00.1". Both adapters call length() on it, so it should be set before display.
	 */
	private String code;
	/**
	 * This is what the list rows show as the item's text, rather than the description.
	 */
	private String title;
	private String description;
	private String parentCode;
	
	private String notes;
	private String extra;
	
	private String subtitle;
	/**
	 * Defaults to false, which leaves the star marker invisible in AllSubcategoryAdapter until it
	 * is set.
	 */
	private boolean favorite;
	
	public int getItemId() {
		return itemId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCode() {
		return code;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getTitle() {
		return title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

}
