/*
 * Feeds a list of orders to a list view as one TextView row per order, styled from that order's
 * own text, colours and font size. setData swaps in the whole list and makes the view redraw. Item
 * ids are just positions, so they shift when an order is removed.
 */
package com.garralia.multitaxi;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OrdersAdapter extends BaseAdapter {
	private final Context context;
	private List<Order> data = new ArrayList<Order>();

	public OrdersAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<Order> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Order getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView != null ? (TextView) convertView : new TextView(context);
		Order order = data.get(position);
		view.setText(order.text);
		// Color.parseColor throws IllegalArgumentException on a colour string it cannot read, so
		// every order needs readable color and bgcolor values.
		view.setTextColor(Color.parseColor(order.color));
		view.setBackgroundColor(Color.parseColor(order.bgcolor));
		view.setTextSize(order.fontsize);
		view.setPadding(10, 10, 10, 10);
		return view;
	}
}
