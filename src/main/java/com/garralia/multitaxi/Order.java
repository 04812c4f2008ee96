/*
 * Holds one order row as a page supplied it: display text, link, text and background colour
 * strings, status, font size and id.
 */
package com.garralia.multitaxi;

public class Order {
	public String text;
	public String url;
	public String color;
	public String bgcolor;
	public int status;
	public int fontsize;
	public int id;

	public Order(String text, String url, String color, String bgcolor, int status, int fontsize, int id) {
		this.text = text;
		this.url = url;
		this.color = color;
		this.bgcolor = bgcolor;
		this.status = status;
		this.fontsize = fontsize;
		this.id = id;
	}
}
