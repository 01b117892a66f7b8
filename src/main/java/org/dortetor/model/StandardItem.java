/*
 * Plain data holder for a standard item. AllStandardAdapter reads only itemId, code and
 * description. The group fields, notes and extra can be set but have no getters here.
 */
package org.dortetor.model;

public class StandardItem {

	/**
	 * Used as the list row id by AllStandardAdapter.
	 */
	private int itemId;
	private int groupId;
	
	/**
	 * Displayed exactly as stored, with no dot inserted.
	 */
	private String code;
	private String description;
	private String group;
	
	private String notes;
	private String extra;
	
	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
