/*
 * Pairs a toolbar button's target link with its label.
 */
package com.garralia.multitaxi;

public class ToolbarItem {
	public String url;
	public String text;

	public ToolbarItem(String url, String text) {
		this.url = url;
		this.text = text;
	}
}
