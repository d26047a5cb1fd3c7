/*
 * Holds one user's settings record in memory: user uuid, name, email, last change time, points,
 * rating, course uuid, language, a random flag and a rating date. The static strings give a table
 * name and its column keys, which the class itself never reads. Most fields have setters, but the
 * user uuid and email are fixed once the object is built.
 */
package com.alvetra.data;

public class Config {

	private boolean isRandom;
	private String userUuid;
	private String userName;
	private String email;
	private String lastTimeChange;
	private long points;
	private long rating;
	private String courseUuid;
	private int language;
	private String ratingDate;

	public static final String TABLE_NAME = "configs";

	public static final String USER_UUID = "user_uuid";
	public static final String USER_NAME = "user_name";
	public static final String EMAIL = "email";
	public static final String LAST_TIME_EXCHANGE = "last_time_exchange";
	public static final String POINTS = "points";
	public static final String RATING = "rating";
	public static final String COURSE_UUID = "course_uuid";
	public static final String LANGUAGE = "language";
	public static final String IS_RANDOM = "is_random";
	public static final String RATING_DATE = "rating_date";

	/**
	 * The random flag arrives as an int and becomes true only when it is positive, so 1 gives true
	 * while 0 or -1 give false. All other arguments are stored as given, with no null checks.
	 */
	public Config(String userUuid, String userName, String email, int isRandom, String lastTimeChange, long points, long rating, String courseUuid, int language, String ratingDate) {
		this.userUuid = userUuid;
		this.userName = userName;
		this.email = email;
		this.isRandom = isRandom > 0;
		this.lastTimeChange = lastTimeChange;
		this.points = points;
		this.rating = rating;
		this.courseUuid = courseUuid;
		this.language = language;
		this.ratingDate = ratingDate;
	}

	public boolean isRandom() {
		return isRandom;
	}

	public void setRandom(boolean isRandom) {
		this.isRandom = isRandom;
	}

	public String getUserUuid() {
		return userUuid;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * SyncTask reads this value and treats a ten-character string as a bare date, appending a
	 * midnight time before sending it to the server.
	 */
	public String getLastTimeChange() {
		return lastTimeChange;
	}

	public void setLastTimeChange(String lastTimeChange) {
		this.lastTimeChange = lastTimeChange;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public long getRating() {
		return rating;
	}

	public void setRating(long rating) {
		this.rating = rating;
	}

	/**
	 * Never returns null: an unset course reads as an empty string, though the field itself may
	 * still hold null.
	 */
	public String getCourseUuid() {
		return courseUuid == null ? "" : courseUuid;
	}

	public void setCourseUuid(String courseUuid) {
		this.courseUuid = courseUuid;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public int getLanguage() {
		return language;
	}

	public String getRatingDate() {
		return ratingDate;
	}

	public void setRatingDate(String ratingDate) {
		this.ratingDate = ratingDate;
	}

}
