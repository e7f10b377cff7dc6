/*
 * Holds one name, set in the constructor and read back, with a toString that shows it in brackets.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

public class Publisher implements Serializable {
	private static final long	serialVersionUID	= 1L;

	private String				name;

	public Publisher(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Publisher [name=" + name + "]";
	}

}
