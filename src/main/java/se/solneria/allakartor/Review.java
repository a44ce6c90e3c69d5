/*
 * Plain holder for one review of a venue, with every field kept as a string, the grade included.
 * Each field except the user id has a getter, and the user id can only be written. Setters store
 * the value as given, null included.
 */
package se.solneria.allakartor;

public class Review {
	private String grade;
	private String description;
	private String userId;
	private String userName;
	private String date;
	private String userPicture;

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUserPicture() {
		return userPicture;
	}

	public void setUserPicture(String userPicture) {
		this.userPicture = userPicture;
	}
}
