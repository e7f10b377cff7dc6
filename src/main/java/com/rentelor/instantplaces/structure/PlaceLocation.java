/*
 * Where a place is and how far it lies from the search point, set once in the constructor; only
 * the distance has a getter.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

public class PlaceLocation implements Serializable {
	private static final long	serialVersionUID	= 1L;

	/**
	 * Metres from the point the places were asked for.
	 */
	private long				distance;
	private double				latitude;
	private double				longitude;
	private long				radius;

	public PlaceLocation(long distance, double latitude, double longitude, long radius) {
		this.distance = distance;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public long getDistance() {
		return distance;
	}

}
