/*
 * Checks that CollectionUtils.map applies the function to each element in order and returns an
 * array of the function's result type, here the string lengths.
 */
package com.jalnoza.android.engage.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CollectionUtilsTest {

	/** Mapping an array may change its element type. */
	@Test
	public void arrayMapChangesTheElementType() {
		Integer[] lengths = CollectionUtils.map(new String[] { "a", "bb" }, new CollectionUtils.Function<Integer, String>() {
			public Integer operate(String s) {
				return s.length();
			}
		});
		assertArrayEquals(new Integer[] { 1, 2 }, lengths);
	}
}
