/*
 * One option of a poll, with text, image bytes or a word-cloud response.
 */
package com.jalvalia.android.api;

public interface IPollChoice {
	IPoll getPoll();
	Long getId();
	String getText();
	byte[] getImage();
	String getWordCloudResponse();
}
