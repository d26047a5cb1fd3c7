/*
 * Holds the seconds a user spent on one lesson on a work date, with the lesson's name and its
 * parent's name carried alongside. Only the seconds can change after construction.
 */
package com.alvetra.data;

public class LessonReport {
	private String lessonUuid;
	private String userUuid;
	private String workDate;
	private int seconds;
	private String lessonName;
	private String lessonParentName;

	public static final String TABLE_NAME = "lesson_reports";
	public static final String LESSON_UUID = "lesson_uuid";
	public static final String USER_UUID = "user_uuid";
	public static final String WORK_DATE = "work_date";
	public static final String SECONDS = "seconds";

	/**
	 * Watch the order: the lesson name and parent name come before the user uuid and work date,
	 * unlike the field order.
	 */
	public LessonReport(String lessonUuid, String lessonName, String lessonParent, String userUuid, String workDate, int seconds) {
		this.lessonUuid = lessonUuid;
		this.userUuid = userUuid;
		this.workDate = workDate;
		this.seconds = seconds;
		this.lessonName = lessonName;
		this.lessonParentName = lessonParent;
	}

	public String getLessonUuid() {
		return lessonUuid;
	}

	public String getUserUuid() {
		return userUuid;
	}

	public String getWorkDate() {
		return workDate;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getLessonName() {
		return lessonName;
	}

	public String getLessonParentName() {
		return lessonParentName;
	}

}
