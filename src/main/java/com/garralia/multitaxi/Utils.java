/*
 * Tells whether any order in the list carries the given id.
 */
package com.garralia.multitaxi;

import java.util.List;

public class Utils {
	public static boolean containsId(List<Order> orders, int id) {
		for (Order order : orders) {
			if (order.id == id)
				return true;
		}
		return false;
	}
}
