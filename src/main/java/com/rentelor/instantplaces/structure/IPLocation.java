/*
 * Holds a latitude, longitude, accuracy and provider name for a device fix, set once in the
 * constructor and only read back; unlike the other structure classes it is not Serializable.
 */
package com.rentelor.instantplaces.structure;

/**
 * The device's fix that places are searched around.
 */
public class IPLocation {

	private double	latitude;
	private double	longitude;
	/**
	 * Metres.
	 */
	private double	accuracy;
	private String	provider;

	public IPLocation(double latitude, double longitude, double accuracy, String provider) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.provider = provider;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public String getProvider() {
		return provider;
	}

}
