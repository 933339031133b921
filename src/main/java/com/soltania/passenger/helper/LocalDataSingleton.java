/*
 * Holds one lazily created, process-wide set of public passenger fields that any caller can read
 * or overwrite. Nothing here stores them, so they last only as long as the process.
 */
package com.soltania.passenger.helper;

/**
 * The passenger's details as last entered, kept while the app runs so the forms can be refilled.
 */
public class LocalDataSingleton {
	private static LocalDataSingleton instance;

	public String firstName;
	public String lastName;
	public String email;
	public String mobNo;
	public String password;
	public String creditCard;
	public String pin;

	private LocalDataSingleton() {
	}

	public static synchronized LocalDataSingleton getInstance() {
		if (instance == null) {
			instance = new LocalDataSingleton();
		}
		return instance;
	}
}
