/*
 * Holds a category id, a label and a group id. Only groupId can be read back, because the other
 * two fields have setters but no getters.
 */
package org.dortetor.model;

public class ChapterSummary {
	
	private int categoryId;
	private String label;
	private int groupId;

	public int getGroupId() {
		return groupId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
