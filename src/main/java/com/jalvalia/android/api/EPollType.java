/*
 * Names the seven kinds of poll that IPoll.getType can report.
 */
package com.jalvalia.android.api;

public enum EPollType {
	TRUE_FALSE,
	NUMERIC_RATING,
	SINGLE_CHOICE_TEXT,
	MULTI_CHOICE_TEXT,
	SINGLE_CHOICE_IMAGE,
	MULTI_CHOICE_IMAGE,
	WORD_CLOUD;
}
