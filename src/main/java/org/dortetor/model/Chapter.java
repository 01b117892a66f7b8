/*
 * Plain data holder for one chapter. ChapterAdapter shows its number, its startCode to endCode
 * range joined by a hyphen, and its description. itemId serves as the list row id.
 */
package org.dortetor.model;

public class Chapter {
	
	private int itemId;
	/**
	 * Shown in each row as text, converted from the int.
	 */
	private int chapterNumber;
	
	/**
	 * Together with endCode, this is displayed as "start-end" in the chapter list.
	 */
	private String startCode;
	private String endCode;
	private String description;
	
	private String notes;
	
	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public void setStartCode(String startCode) {
		this.startCode = startCode;
	}
	
	public int getChapterNumber() {
		return chapterNumber;
	}
	
	public void setChapterNumber(int chapterNumber) {
		this.chapterNumber = chapterNumber;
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

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDescription() {
		return description;
	}

	public String getNotes() {
		return notes;
	}
	
}
