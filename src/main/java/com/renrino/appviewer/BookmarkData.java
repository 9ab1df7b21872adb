/*
 * A serializable bookmark or folder entry with its URL, title and folder path. It also carries a
 * move-target path and a deletion mark, which start as null and false and change only through
 * their setters.
 */
package com.renrino.appviewer;

import java.io.Serializable;

public class BookmarkData implements Serializable {

	/**
	 * A fixed version id lets Java serialization keep accepting stored instances while the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String url;
	private String title;
	private String folderpath;
	private String movedfolderpath;
	private boolean folder;
	private boolean markfordeletion;
	
	public BookmarkData (String url, String title, boolean folder, String folderpath)
	{
		this.url = url;
		this.title = title;
		this.folder = folder;
		this.folderpath = folderpath;
		// Every new entry starts with no move target and not marked for deletion.
		movedfolderpath = null;
		markfordeletion = false;
	}
	
	public String getFolderpath() {
		return folderpath;
	}

	public String getMovedfolderpath() {
		return movedfolderpath;
	}

	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean isFolder() {
		return folder;
	}
	
	public boolean isMarkfordeletion() {
		return markfordeletion;
	}
	
	public void setFolder(boolean folder) {
		this.folder = folder;
	}
	
	public void setFolderpath(String folderpath) {
		this.folderpath = folderpath;
	}
	
	public void setMarkfordeletion(boolean markfordeletion) {
		this.markfordeletion = markfordeletion;
	}

	public void setMovedfolderpath(String movedfolderpath) {
		this.movedfolderpath = movedfolderpath;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}
