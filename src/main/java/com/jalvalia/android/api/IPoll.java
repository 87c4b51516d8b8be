/*
 * Describes a poll attached to a client object, with its timing, choices and results; an answer is
 * posted as a list of chosen IPollChoice values.
 */
package com.jalvalia.android.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IPoll {
	Long getId();
	String getTitle();
	String getObjectId();
	boolean isAnswered();
	EPollType getType();
	Date getStartTime();
	Date getEndTime();
	IClientObjectType getObjectType();
	Map<String,Integer> getPollResults(boolean bypassCache) throws JalvaliaException;
	List<IPollChoice> getChoices();
	boolean postPollAnswer(List<IPollChoice> pollChoices) throws JalvaliaException;
}
