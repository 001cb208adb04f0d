package com.belrorio.batterynotifier.menu;

/**
 * A menu row: the action it forwards, its row layout, title, icon and counter.
 */
public class Template {
	
	private String action;
	private int layout;
	private String title;
	private int icon;
	private int counter;
	
	public Template(String action, int layout, String title, int icon, int counter) {
		this.action = action;
		this.layout = layout;
		this.title = title;
		this.icon = icon;
		this.counter = counter;
	}
	
	public String getAction() {
		return action;
	}
	
	public int getLayout() {
		return layout;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getIcon() {
		return icon;
	}
	
	public int getCounter() {
		return counter;
	}
}
