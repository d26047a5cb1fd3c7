/*
 * Pairs a user uuid with a word uuid; with no getters, its fields are readable only inside the
 * class.
 */
package com.alvetra.data;

public class UserWord {

	private String userUuid;
	private String wordUuid;

	public static final String TABLE_NAME = "user_words";
	public static final String WORD_UUID = "word_uuid";
	public static final String USER_UUID = "user_uuid";

	public UserWord(String userUuid, String wordUuid) {
		this.userUuid = userUuid;
		this.wordUuid = wordUuid;
	}

}
