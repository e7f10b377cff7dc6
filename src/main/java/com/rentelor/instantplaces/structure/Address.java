/*
 * Postal address of a place, set once in the constructor and only read back; it is Serializable so
 * it can be written out inside a Place, and no field is checked for null.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

public class Address implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private String				address;
	private String				city;
	private String				country;
	private String				pcode;

	public Address(String address, String city, String country, String pcode) {
		this.address = address;
		this.city = city;
		this.country = country;
		this.pcode = pcode;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getPcode() {
		return pcode;
	}

}
