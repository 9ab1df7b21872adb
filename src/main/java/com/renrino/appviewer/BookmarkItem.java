/*
 * Holder for one entry shown in a bookmark list: its title, index, folder and selection flags, and
 * two list references that the building list sets.
 */
package com.renrino.appviewer;

public class BookmarkItem{
	private String title;
	/**
	 * Index into the builder's full flat bookmark list, not into the shown items, so the numbers
	 * can skip values.
	 */
	private int position;
	private BookmarkList target;
	/**
	 * For folder items, BookmarkManager.refresh stores the sub-folder's manager here, while target
	 * holds the manager that built the item.
	 */
	private BookmarkList owner;
	private boolean selected, folder;
	public static String secondPart = "AQEAljVaTL1IDDf8zaAj/";
	public static String firstPart = "w5iTmKwf+bBkpJgqJAcEna95u1S7YP9rpa/Jl1oZ0";
	

	public String getTitle() {
		return title;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setOwner(BookmarkList owner) {
		this.owner = owner;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public BookmarkList getOwner() {
		return owner;
	}

	public void setTarget(BookmarkList target) {
		this.target = target;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getPosition() {
		return position;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isSelected() {
		return selected;
	}	
}
