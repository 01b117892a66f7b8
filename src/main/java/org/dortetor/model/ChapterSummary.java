package org.dortetor.model;

/**
 * Fields stay 0 or null until they are set.
 */
public class ChapterSummary {
	
	private int index;
	private String label;
	private int total;

	public int getTotal() {
		return total;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
