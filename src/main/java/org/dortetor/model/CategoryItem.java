package org.dortetor.model;

/**
 * Plain data holder for a category covering startCode through endCode. It is displayed as
 * "start-end" and identified in lists by itemId.
 */
public class CategoryItem {
	
	private int itemId;
	private int sortOrder;
	
	private String startCode;
	private String endCode;
	private String description;
	
	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	public void setStartCode(String startCode) {
		this.startCode = startCode;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setEndCode(String endCode) {
		this.endCode = endCode;
	}

	public String getStartCode() {
		return startCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEndCode() {
		return endCode;
	}

	public String getDescription() {
		return description;
	}
}
