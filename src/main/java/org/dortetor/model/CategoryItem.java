package org.dortetor.model;

/**
 * Plain data holder for a block covering startCode through endCode. It is displayed as
 * "start-end" and identified in lists by itemId.
 */
public class CategoryItem {
	
	private int itemId;
	private int chapterId;
	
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
	
	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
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
