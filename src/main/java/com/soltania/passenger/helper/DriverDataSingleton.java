/*
 * getInstance is synchronized, so concurrent first calls still share one instance; its public
 * fields start null and keep the last values written until the process ends.
 */
package com.soltania.passenger.helper;

import android.graphics.Bitmap;

/**
 * The driver of the current trip, shared by the waiting, travel and feedback screens.
 */
public class DriverDataSingleton {
	private static DriverDataSingleton instance;

	public String driverId;
	public String firstName;
	public String lastName;
	public String companyName;
	public String rating;
	public String totalFeedback;
	public String distance;
	public String duration;
	public String mobNo;
	public Bitmap driverImage;

	private DriverDataSingleton() {
	}

	public static synchronized DriverDataSingleton getInstance() {
		if (instance == null) {
			instance = new DriverDataSingleton();
		}
		return instance;
	}
}
