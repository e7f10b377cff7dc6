/*
 * Three image URLs set once and read back; Serializable so that the places and people holding it
 * can be written to storage.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

/**
 * The small, medium and large URLs of one image.
 */
public class ImageURL implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private String				small;
	private String				medium;
	private String				large;

	public ImageURL(String small, String medium, String large) {
		this.small = small;
		this.medium = medium;
		this.large = large;
	}

	public String getSmall() {
		return small;
	}

	public String getMedium() {
		return medium;
	}

	@Override
	public String toString() {
		// Prints all three URLs, for logs.
		return "ImageURL [small=" + small + ", medium=" + medium + ", large=" + large + "]";
	}

}
