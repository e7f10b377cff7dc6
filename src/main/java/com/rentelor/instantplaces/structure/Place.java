/*
 * A place as the server lists it, with its location, address, image and links, all set once in the
 * constructor.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Written to a file by RWObject, so everything it holds is Serializable.
 */
public class Place implements Serializable {
	/**
	 * A fixed serialVersionUID lets files written before a compatible change, such as an added
	 * field, still be read; changing a field's type breaks them.
	 */
	private static final long	serialVersionUID	= 1L;

	private String				creationDate;
	private String				description;
	private int					id;
	private String				name;
	private String				shortName;
	private PlaceLocation		location;
	private Address				address;
	private ImageURL			imageURL;
	/**
	 * Declared as ArrayList because ArrayList is Serializable, which the List interface does not
	 * guarantee.
	 */
	private ArrayList<Link>		links;

	public Place(String creationDate, String description, int id, String name, String shortName, PlaceLocation location, Address address,
			ImageURL imageURL, ArrayList<Link> links) {
		this.creationDate = creationDate;
		this.description = description;
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.location = location;
		this.address = address;
		this.imageURL = imageURL;
		this.links = links;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PlaceLocation getLocation() {
		return location;
	}

	public Address getAddress() {
		return address;
	}

	public ImageURL getImageURL() {
		return imageURL;
	}

}
