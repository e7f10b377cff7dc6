/*
 * Holds the url, type, display name and image of an activity's object, set in the constructor and
 * only read back; it is Serializable so it can travel inside a PlaceActivityStream.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

/**
 * What an activity was done to, the poster for collectSign and approveSign.
 */
public class ObjectActivityStream implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private String				url;
	private String				objectType;
	private String				displayName;
	private ImageURL			imageURL;

	public ObjectActivityStream(String url, String objectType, String displayName, ImageURL imageURL) {
		this.url = url;
		this.objectType = objectType;
		this.displayName = displayName;
		this.imageURL = imageURL;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ImageURL getImageURL() {
		return imageURL;
	}

	@Override
	public String toString() {
		// The nested ImageURL prints through its own toString.
		return "ObjectActivityStream [url=" + url + ", objectType=" + objectType + ", displayName=" + displayName + ", imageURL=" + imageURL
				+ "]";
	}

}
