/*
 * Holds the url, type, display name and image of where an activity happened, set once; only the
 * display name is read back.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

/**
 * Where an activity happened, the place for an approved poster.
 */
public class Target implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private String				url;
	private String				objectType;
	private String				displayName;
	private ImageURL			imageURL;

	public Target(String url, String objectType, String displayName, ImageURL imageURL) {
		this.url = url;
		this.objectType = objectType;
		this.displayName = displayName;
		this.imageURL = imageURL;
	}

	public String getDisplayName() {
		return displayName;
	}

}
