/*
 * Describes one person present at a place, set once in the constructor and read through getters;
 * Serializable like the other structure classes.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

/**
 * A person checked in at a place. Fields the server sends as JSON null hold the text "null", and
 * an unknown age is 0.
 */
public class SituatedIdentity implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private ImageURL			imageURL;
	private String				gender;
	private int					age;
	private String				hometown;
	private String				country;
	private String				name;

	/**
	 * No checks are made, so the caller's values, including the text null, are kept as given.
	 */
	public SituatedIdentity(ImageURL imageURL, String gender, int age, String hometown, String country, String name) {
		this.imageURL = imageURL;
		this.gender = gender;
		this.age = age;
		this.hometown = hometown;
		this.country = country;
		this.name = name;
	}

	public ImageURL getImageURL() {
		return imageURL;
	}

	public String getGender() {
		return gender;
	}

	public int getAge() {
		return age;
	}

	public String getHometown() {
		return hometown;
	}

	public String getCountry() {
		return country;
	}

	public String getName() {
		return name;
	}

}
