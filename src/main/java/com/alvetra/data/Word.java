/*
 * Holds one entry of a lesson with nameUa, nameEn and nameRu, two sentences, a position and the
 * int flags isWord, isInLibrary and isDone. SyncTask rebuilds this object from server data but
 * carries isInLibrary and isDone over from the stored copy, so those two flags act as local state.
 * Only nameRu and the last two flags have setters.
 */
package com.alvetra.data;

public class Word {

	private String uuid;
	private String lessonUuid;
	private String nameUa;
	private String nameEn;
	private String nameRu;
	private String sentenceUa;
	private String sentenceEn;
	private int positionNumber;
	private int isWord;
	private int isInLibrary;
	private int isDone;

	public static final String TABLE_NAME = "words";

	public static final String UUID = "uuid";
	public static final String LESSON_UUID = "lesson_uuid";
	public static final String NAME_EN = "name_en";
	public static final String NAME_UA = "name_ua";
	public static final String NAME_RU = "name_ru";
	public static final String SENTENCE_UA = "sentence_ua";
	public static final String SENTENCE_EN = "sentence_en";
	public static final String IS_WORD = "is_word";
	public static final String IS_IN_LIBRARY = "is_in_library";
	public static final String IS_DONE = "is_done";
	public static final String POSITION_NUMBER = "position_number";
	public static final String DATE_CHANGE = "date_change";

	/**
	 * Position is the third argument and comes before the names. The names run Ua, En, Ru, while
	 * the sentences run Ua, En. SyncTask passes 0 for isInLibrary and isDone when a word is new.
	 */
	public Word(String uuid, String lessonUuid, int position, String nameUA, String nameEN, String nameRU, String sentenceUA, String sentenceEN, int isWord, int isInLibrary, int isDone) {
		this.uuid = uuid;
		this.lessonUuid = lessonUuid;
		this.nameUa = nameUA;
		this.nameEn = nameEN;
		this.nameRu = nameRU;
		this.sentenceUa = sentenceUA;
		this.sentenceEn = sentenceEN;
		this.positionNumber = position;
		this.isWord = isWord;
		this.isInLibrary = isInLibrary;
		this.isDone = isDone;
	}

	public String getNameUa() {
		return nameUa;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getUuid() {
		return uuid;
	}

	public String getLessonUuid() {
		return lessonUuid;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public String getSentenceUa() {
		return sentenceUa;
	}

	public String getSentenceEn() {
		return sentenceEn;
	}

	public int getIsWord() {
		return isWord;
	}

	public int getIsInLibrary() {
		return isInLibrary;
	}

	public void setIsInLibrary(int isInLibrary) {
		this.isInLibrary = isInLibrary;
	}

	public String getNameRu() {
		return nameRu;
	}

	public void setNameRu(String nameRu) {
		this.nameRu = nameRu;
	}

	public int getIsDone() {
		return isDone;
	}

	public void setIsDone(int isDone) {
		this.isDone = isDone;
	}

}
