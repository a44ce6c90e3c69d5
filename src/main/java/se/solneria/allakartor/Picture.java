/*
 * Plain holder for one picture of a venue: medium and large URLs, plus description, uploader id,
 * uploader name and date as strings. Only the two URLs can be read back; the other fields are set
 * but have no getter here.
 */
package se.solneria.allakartor;

public class Picture {
	private String medium;
	private String large;
	private String description;
	private String userId;
	private String userName;
	private String date;

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}

	public String getLarge() {
		return large;
	}

	public void setLarge(String large) {
		this.large = large;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
