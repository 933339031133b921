/*
 * Plain holder mirroring the result shape geometry.location.lat/lng that GooglePlaces fills.
 */
package com.soltania.passenger.helper;

/**
 * One result of the Google Places search.
 */
public class Place {
	public String name;
	public Geometry geometry;

	public static class Geometry {
		public Location location;
	}

	public static class Location {
		public double lat;
		public double lng;
	}
}
