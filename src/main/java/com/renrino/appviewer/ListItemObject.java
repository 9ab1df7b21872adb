/*
 * Plain data holder for one list row: a title, an optional subtitle, an int widget type, a setting
 * id, a checked flag, and a choice array with a selected index.
 */
package com.renrino.appviewer;

public class ListItemObject {

	private String title;
	private String subtitle;
	/**
	 * Kept as a plain int; this class never converts it to or from the WIDGET_TYPE enum.
	 */
	private int widgetType;
	private int settingId;
	private boolean checked;
	public enum WIDGET_TYPE {TYPE_TEXT, TYPE_SEPARATOR, TYPE_DETAILTEXT, TYPE_TEXTCHECKBOX, TYPE_SPINNER};
	private String[] choices;
	private int selectedIndex;
	
	public ListItemObject(String title, int widgetType, int settingId ){
		this.title = title;
		this.widgetType = widgetType;
		this.settingId = settingId;
		// checked starts false; subtitle and choices stay null and selectedIndex stays 0 until
		// their setters are called.
		this.checked = false;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setChecked(boolean checked){
		this.checked = checked;
	}
	
	public void setChoices(String[] choices) {
		this.choices = choices;
	}
	
	public boolean isChecked(){
		return this.checked;
	}
	
	public String getTitle() {
		return title;
	}
	public int getWidgetType() {
		return widgetType;
	}
	public int getSettingId(){
		return settingId;
	}
	public String[] getChoices(){ return choices; }
	public int getSelectedIndex(){ return selectedIndex; }
	public String getSubtitle (){ return this.subtitle; }
}
