/*
 * Holds one lesson node with its parent uuid, tree level, position, work date, percent and done
 * flag, plus a photo uuid that is set after construction. The static strings give a table name and
 * its column keys.
 */
package com.alvetra.data;

public class Lesson {

	private String workDate;
	private String uuid;
	private String name;
	private int level;
	private String parentUuid;
	private int positionNumber;
	private String photoUuid;
	private int percent;
	private int isDone;

	public static final String TABLE_NAME = "lessons";

	public static final String UUID = "uuid";
	public static final String NAME = "name";
	public static final String LEVEL = "level";
	public static final String WORK_DATE = "work_date";
	public static final String DATE_CHANGE = "date_change";
	public static final String POSITION_NUMBER = "position_number";
	public static final String PERCENT = "percent";
	public static final String IS_DONE = "is_done";
	public static final String PARENT_UUID = "parent_uuid";

	/**
	 * The argument order differs from the field order: parent comes third, position fourth and
	 * level fifth. The photo uuid starts as an empty string rather than null, so callers can
	 * compare it with equals before setPhotoUuid is ever called.
	 */
	public Lesson(String uuid, String name, String parent, int positionNumber, int level, String workDate, int percent, int isDone) {
		this.uuid = uuid;
		this.name = name;
		this.workDate = workDate;
		this.isDone = isDone;
		this.parentUuid = parent;
		this.positionNumber = positionNumber;
		this.level = level;
		this.percent = percent;
		photoUuid = "";
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public String getWorkDate() {
		return workDate;
	}

	public void setPhotoUuid(String photoUuid) {
		this.photoUuid = photoUuid;
	}

	public String getPhotoUuid() {
		return photoUuid;
	}

	public String getParentUuid() {
		return parentUuid;
	}

	public int getIsDone() {
		return isDone;
	}

}
