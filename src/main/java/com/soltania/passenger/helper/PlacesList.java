/*
 * Filled by GooglePlaces; results stays null when the answer had no results array.
 */
package com.soltania.passenger.helper;

import java.util.List;

/**
 * The answer of the Google Places search: its status ("OK", "ZERO_RESULTS", ...) and the places.
 */
public class PlacesList {
	public String status;
	public List<Place> results;
}
