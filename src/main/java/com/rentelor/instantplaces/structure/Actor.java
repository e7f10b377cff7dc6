/*
 * Holds a display name and an image reference for an actor, changed through plain setters, and is
 * Serializable so that instances can go through Java object streams together with their ImageURL.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

public class Actor implements Serializable {
	/**
	 * Changing this value makes previously serialized Actor instances fail to deserialize.
	 */
	private static final long	serialVersionUID	= -1797698809600014658L;

	private String				displayName;
	private ImageURL			imageURL;

	public Actor(String displayName, ImageURL imageURL) {
		this.displayName = displayName;
		this.imageURL = imageURL;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ImageURL getImageURL() {
		return imageURL;
	}

	public void setImageURL(ImageURL imageURL) {
		this.imageURL = imageURL;
	}

	@Override
	public String toString() {
		// Unlike displayName, which concatenation prints as "null", imageURL is dereferenced
		// directly, so it must be non-null here or a NullPointerException follows.
		return "Actor [displayName=" + displayName + ", imageURL=" + imageURL.toString() + "]";
	}

}
