/*
 * Holds one driver's display values as strings, exactly as passed in, and never changes them after
 * construction. All six constructor arguments are strings, so callers must keep the order rating,
 * imageId, name, distance, companyName, feedback.
 */
package com.soltania.passenger.adapter;

/**
 * One driver row of the driver list.
 */
public class RowItem {
	private String rating;
	private String imageId; // url of the driver picture
	private String name;
	private String distance;
	private String companyName;
	private String feedback;

	public RowItem(String rating, String imageId, String name, String distance,
			String companyName, String feedback) {
		this.rating = rating;
		this.imageId = imageId;
		this.name = name;
		this.distance = distance;
		this.companyName = companyName;
		this.feedback = feedback;
	}

	public String getRating() {
		return rating;
	}

	public String getImageId() {
		return imageId;
	}

	public String getName() {
		return name;
	}

	public String getDistance() {
		return distance;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getFeedback() {
		return feedback;
	}
}
