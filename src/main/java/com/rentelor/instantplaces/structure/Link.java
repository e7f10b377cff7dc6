/*
 * One hyperlink of a place, with its target, relation and media type, stored with the place when
 * the place is serialized.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

public class Link implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private String				href;
	private String				rel;
	private String				mediaType;

	public Link(String href, String rel, String mediaType) {
		this.href = href;
		this.rel = rel;
		this.mediaType = mediaType;
	}

}
