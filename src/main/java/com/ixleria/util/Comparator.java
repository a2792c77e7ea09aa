package com.ixleria.util;

/**
 * Orders any two objects by their string form, nulls first.
 */
public class Comparator implements java.util.Comparator<Object> {

	public int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		}
		return o1.toString().compareTo(o2.toString());
	}
}
