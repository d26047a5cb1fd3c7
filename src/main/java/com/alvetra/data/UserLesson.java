/*
 * Records one user's progress on one lesson: int flags for new words, listening, reading and
 * writing, an overall done flag and a work date. Both uuids are fixed at construction, while the
 * flags and the date have setters. The static strings give a table name and its column keys.
 */
package com.alvetra.data;

public class UserLesson {

	private String lessonUuid;
	private String userUuid;
	private String workDate;
	private int isNewWords;
	private int isListening;
	private int isReading;
	private int isWriting;
	private int isDone;

	public static final String TABLE_NAME = "user_lessons";
	public static final String LESSON_UUID = "lesson_uuid";
	public static final String USER_UUID = "user_uuid";
	public static final String WORK_DATE = "work_date";
	public static final String IS_NEW_WORDS = "is_new_words";
	public static final String IS_LISTENING = "is_listening";
	public static final String IS_READING = "is_reading";
	public static final String IS_WRITING = "is_writing";
	public static final String IS_DONE = "is_done";
	public static final String DATE_CHANGE = "date_change";

	/**
	 * The date parameter, updatedate, sits between the writing flag and the done flag and is
	 * stored as workDate. Swapping the int arguments here still compiles, so keep this order:
	 * isNewWords, isListening, isReading, isWriting, then the date, then isDone.
	 */
	public UserLesson(String lessonUuid, String userUuid, int isNewWords, int isListening, int isReading, int isWriting, String updatedate, int isDone) {
		this.lessonUuid = lessonUuid;
		this.userUuid = userUuid;
		this.workDate = updatedate;
		this.isNewWords = isNewWords;
		this.isListening = isListening;
		this.isReading = isReading;
		this.isWriting = isWriting;
		this.isDone = isDone;
	}

	public void setWorkDate(String workDate) {
		this.workDate = workDate;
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

	public int getIsNewWords() {
		return isNewWords;
	}

	public int getIsListening() {
		return isListening;
	}

	public int getIsReading() {
		return isReading;
	}

	public void setIsNewWords(int isNewWords) {
		this.isNewWords = isNewWords;
	}

	public void setIsListening(int isListening) {
		this.isListening = isListening;
	}

	public void setIsReading(int isReading) {
		this.isReading = isReading;
	}

	public int getIsWriting() {
		return isWriting;
	}

	public void setIsWriting(int isWriting) {
		this.isWriting = isWriting;
	}

	public int getIsDone() {
		return isDone;
	}

	public void setIsDone(int isDone) {
		this.isDone = isDone;
	}

}
