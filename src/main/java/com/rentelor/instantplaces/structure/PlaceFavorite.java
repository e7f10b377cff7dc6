/*
 * Pairs a numeric place id with a favorite flag, both mutable through setters, and is Serializable
 * so the pair can be stored and read back through Java object streams.
 */
package com.rentelor.instantplaces.structure;

import java.io.Serializable;

public class PlaceFavorite implements Serializable {
	/**
	 * Keep this value fixed, or stored PlaceFavorite instances can no longer be read back.
	 */
	private static final long	serialVersionUID	= 6219448700938217208L;
	private int					placeId;
	private boolean				isfavorite;

	public PlaceFavorite(int placeId, boolean isfavorite) {
		this.placeId = placeId;
		this.isfavorite = isfavorite;
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	/**
	 * Named getPlaceIsfavorite rather than isX, so callers must use exactly this name.
	 */
	public boolean getPlaceIsfavorite() {
		return isfavorite;
	}

	public void setPlaceIsfavorite(boolean isfavorite) {
		this.isfavorite = isfavorite;
	}

	@Override
	public String toString() {
		return "PlaceFavorite [placeId=" + placeId + ", isfavorite=" + isfavorite + "]";
	}

}
