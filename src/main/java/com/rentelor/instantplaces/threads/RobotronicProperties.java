package com.rentelor.instantplaces.threads;

/**
 * This class holds some properties that can be considered to be Robotronic-settings.
 */
public class RobotronicProperties {
	/**
	 * Stays null until setDataAcceptType is called, because no constructor sets it.
	 */
	private String dataAcceptType;
	
	/**
	 * Retrieves the type the data that is accepted/sought after by the app.
	 * 
	 * @return type of data that is accepted
	 */
	public String getDataAcceptType() {
		return dataAcceptType;
	}
	
	/**
	 * Sets the type of data that is accepted/sought after by the app.
	 * 
	 * @param dataRequestType kind of data that is accepted by the app
	 */
	public void setDataAcceptType(String dataRequestType) {
		// Any value, including null, is stored without checks.
		this.dataAcceptType = dataRequestType;
	}
}
