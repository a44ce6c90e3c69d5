/*
 * Holds one venue from the service answer: id, name, distance, grade, picture URL, coordinates,
 * address, phone and description, all kept as strings, plus picture and review counts as ints.
 * Coordinates and distance stay text, so callers parse them. The review count can be set but has
 * no getter.
 */
package se.solneria.allakartor;

public class Venue {
	private String id;
	private String name;
	private String distance;
	private String grade;
	private String picture;
	/**
	 * Kept exactly as set; no parsing or range check happens here.
	 */
	private String latitude;
	private String longitude;
	private String streetAddress;
	private String phone;
	private String description;
	/**
	 * Both counts are 0 until set, as for any int field.
	 */
	private int numberOfPictures;
	private int numberOfReviews;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getNumberOfPictures() {
		return numberOfPictures;
	}

	public void setNumberOfPictures(int numberOfPictures) {
		this.numberOfPictures = numberOfPictures;
	}

	public void setNumberOfReviews(int numberOfReviews) {
		this.numberOfReviews = numberOfReviews;
	}
}
