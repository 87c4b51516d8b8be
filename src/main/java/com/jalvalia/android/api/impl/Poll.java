package com.jalvalia.android.api.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalvalia.android.utils.StringUtils;
import com.jalvalia.android.api.EPollType;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.IPoll;
import com.jalvalia.android.api.IPollChoice;
import com.jalvalia.android.utils.Constants;
import com.jalvalia.android.utils.DateUtils;
import com.jalvalia.android.utils.EError;

import com.google.common.collect.Lists;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;


/**
 * Implementation of the <code>IPoll</code> interface
 */
public class Poll extends Common implements IPoll, Parcelable
{
	/**
	 * Stays null when the server map has no "poll_id", and the equality check treats such a poll
	 * as equal to nothing.
	 */
	private Long                 id;
	private String               title;
	private EPollType            type;
	private IClientObjectType    objectType;
	private String               objectId;
	private List<IPollChoice>    choices;
	private Date                 startTime;
	private Date                 endTime;
	private boolean              answered;

	/**
	* @param map Standard JSON Map returned from the server.
	*/
	public Poll(final Map<String, Object> map)
	{
		// Polls built from a plain server map start out unanswered.
		this(map, false);
	}

	/**
	* @param map Standard JSON Map returned from the server.
	* @param answered Whether the poll is marked as answered.
	*/
	@SuppressWarnings("unchecked")
	public Poll(final Map<String, Object> map, final boolean answered)
	{
		// Each field is set only when its key is present, so a missing key leaves the field null.
		if (map.containsKey("title"))
			this.title = map.get("title").toString();
		if (map.containsKey("type"))
			this.type = EPollType.valueOf(map.get("type").toString());
		if (map.containsKey("poll_id"))
			this.id = Long.parseLong(map.get("poll_id").toString());
		if (map.containsKey("choices"))
		{
			// Each choice keeps a reference to this poll, and postPollAnswer later compares it
			// against the poll being answered.
			List<Map<String, Object>> pollChoices = (List<Map<String, Object>>)map.get("choices");
			this.choices = Lists.newArrayListWithCapacity(pollChoices.size());
			for (Map<String, Object> choiceMap : pollChoices)
				this.choices.add(new PollChoice(this, choiceMap));
		}
		if (map.containsKey("object"))
		{
			this.objectType = new ClientObjectType(map.get("object").toString());
		}
		if (map.containsKey("object_id"))
		{
			this.objectId = map.get("object_id").toString();
		}
		// Only ever raises the flag; passing false keeps the field default of false.
		if (answered)
			this.setAnswered(true);
		// Time parsing failures are logged and swallowed. Because start_time is parsed first, a
		// bad start time also leaves endTime unset.
		try
		{
			if (map.containsKey("start_time"))
			{
				this.startTime = DateUtils.parseTimestamp(map.get("start_time").toString());
			}
			if (map.containsKey("end_time"))
			{
				this.endTime = DateUtils.parseTimestamp(map.get("end_time").toString());
			}
		} catch (Exception e) {
			Log.wtf(Poll.class.getCanonicalName(), e);
		}
	}
	
	/**
	 * The read order must match writeToParcel exactly: id, title, answered byte, start, end,
	 * objectId, choices, type name, objectType name.
	 */
	public Poll (Parcel in)
	{
		this.id       = (Long) in.readValue(Long.class.getClassLoader());
		this.title    = in.readString();
		this.answered = in.readByte() != 0;
		long start = in.readLong();
		this.startTime = start != -1 ? new Date(start) : null;
		long end = in.readLong();
		this.endTime = end != -1 ? new Date(end) : null;
		this.objectId = in.readString();
		ArrayList<PollChoice> choices = new ArrayList<PollChoice>();
		// Poll's class loader is used to resolve the PollChoice parcelables in the list, since
		// both classes are in the same package.
		in.readList(choices, Poll.class.getClassLoader());
		this.choices = new ArrayList<IPollChoice>();
		// A parcel carries no poll reference, so each choice is given this poll again.
		for (PollChoice choice : choices)
		{
			choice.poll = this;
			this.choices.add(choice);
		}
		// The type is restored by constant name, which matches the name write; a missing type
		// stays null.
		String typeName = in.readString();
		this.type     = typeName != null ? EPollType.valueOf(typeName) : null;
		// The object type is rebuilt from its name, as the map constructor builds it.
		String objectName = in.readString();
		if (objectName != null)
			this.objectType = new ClientObjectType(objectName);
	}
	
	/**
	 * Polls are identified by their id. Two polls are equal when both have
	 * an id and the ids are equal.
	 */
	public boolean equals(IPoll that)
	{
		if (that == null)
			return false;
		if (getClass() != that.getClass())
			return false;
		Poll thatPoll = (Poll)that;
		// This null-id check runs before the identity check, so a poll without an id is not equal
		// even to itself.
		if (this.id == null || thatPoll.id == null)
			return false;
		if (this == that)
			return true;
		return this.id.equals(thatPoll.id);
	}
	
	/**
	 * @return A list of IPollChoice's associated with the poll.
	 */
	@Override
	public List<IPollChoice> getChoices()
	{
		return this.choices;
	}
	
	/**
	 * @return The end time of the poll.
	 */
	@Override
	public Date getEndTime()
	{
		return this.endTime;
	}
	
	/**
	 * @return The server assigned poll identifier.
	 */
	@Override
	public Long getId()
	{
		return this.id;
	}
	
	/**
	 * Retrieve the object id that this poll is associated with. That is, the
	 * identifier of the object instance that the object type refers to.
	 * @return The object id that this poll is associated with.
	 */
	@Override
	public String getObjectId() {
		return objectId;
	}
	
	/**
	 * Retrieve the object type that this poll is associated with.
	 * @return The object type that this poll is associated with.
	 */
	@Override
	public IClientObjectType getObjectType()
	{
		return this.objectType;
	}
	
	/**
	 * @return The start time of the poll.
	 */
	@Override
	public Date getStartTime()
	{
		return this.startTime;
	}
	
	/**
	 * @return The title of the poll.
	 */
	@Override
	public String getTitle()
	{
		return this.title;
	}
	
	/**
	 * @return The type of the poll.
	 */
	@Override
	public EPollType getType()
	{
		return this.type;
	}
	
	/**
	 * @return True if the poll is marked as answered, false otherwise.
	 */
	@Override
	public boolean isAnswered()
	{
		return this.answered;
	}

	// Returns the poll results as integer counts keyed by the result keys of the server response.
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Integer> getPollResults(boolean bypassCache) throws JalvaliaException
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		Map<String,Object> headers = Common.buildHeaderMap(Session.getInstance().getAuthToken());
		// No request is made without an Authorization header.
		if (headers.isEmpty() || !headers.containsKey("Authorization") || headers.get("Authorization") == null)
			throw new JalvaliaException(EError.MISSING_FIELD).add("Authorization Token");
		Map<String, Object> response;
		try
		{
			// URLEncoder turns spaces into '+', which a path does not read as a space. For
			// example, "Best Pizza" becomes "Best+Pizza" and then "Best%20Pizza".
			String titleEncoded = URLEncoder.encode(this.title, "UTF-8").replace("+", "%20");
	        response = new ServiceCall(Session.getInstance().getAppUrl() + String.format(Constants.getPollResultsURL(), titleEncoded), "GET", null, headers, bypassCache).executeRequest();
			if (response != null)
			{
				Integer responseCode = Integer.valueOf(response.get("code").toString());
				String  responseString = response.get("response").toString();
				// Both 204 and 404 mean there are no results, and the caller gets an empty,
				// immutable map.
				if (responseCode.intValue() == HttpsURLConnection.HTTP_NO_CONTENT || responseCode.intValue() == HttpsURLConnection.HTTP_NOT_FOUND)
					return Collections.emptyMap();
				if (responseCode.intValue() != HttpsURLConnection.HTTP_OK)
					handleError(response.get("code").toString(), responseString);
	        	Map<String,Object> results = mapper.readValue(responseString, typeMapStringObject);
	        	if (results != null)
	        	{
	        		for (String resultKey : results.keySet())
	        		{
	        			// Entries whose value is null or is rejected by StringUtils.isNumeric are left out of the
	        			// counts.
	        			if (results.get(resultKey) != null && StringUtils.isNumeric(results.get(resultKey).toString()))
	        				ret.put(resultKey, Integer.parseInt(results.get(resultKey).toString()));
	        		}
	        	}
			}
			else
				throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
		catch (Exception ex)
		{
			// A JalvaliaException raised in the try, such as handleError's or the UNKNOWN_ERROR for
			// a null response, keeps its own error. Every other exception is rethrown as
			// UNEXPECTED_ERROR.
			if (ex instanceof JalvaliaException)
				throw (JalvaliaException) ex;
			Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
			throw new JalvaliaException(EError.UNEXPECTED_ERROR).add("exception", ex.getLocalizedMessage());
		}
		return ret;
	}

	@Override
	public boolean postPollAnswer(List<IPollChoice> choices) throws JalvaliaException 
	{
		// Rejects empty input before any header or network work is done.
		if (choices == null || choices.isEmpty())
			throw new JalvaliaException(EError.MISSING_INPUT).add("Poll choice list may not be empty or null");
		for (IPollChoice iChoice : choices)
		{
			// A choice from another poll is only logged and is still posted.
			if (!iChoice.getPoll().equals(this))
				Log.wtf(Poll.class.getCanonicalName(), this + ", that:" + iChoice.getPoll().toString());
		}
		Map<String, Object> pollAnswer = new HashMap<String, Object>();
		Map<String,Object>  headers    = Common.buildHeaderMap(Session.getInstance().getAuthToken());
		if (headers.isEmpty() || !headers.containsKey("Authorization") || headers.get("Authorization") == null)
			throw new JalvaliaException(EError.MISSING_FIELD).add("Authorization Token");
		// Only WORD_CLOUD polls send free text. Each text goes under "text_<choiceId>", so choice
		// 42 uses "text_42", the same key PollChoice reads back.
		boolean isWordCloud = this.getType() == EPollType.WORD_CLOUD  ? true : false;
		List<Long> choiceIds = Lists.newArrayListWithCapacity(choices.size());
		for (IPollChoice iChoice : choices)
		{
			choiceIds.add(iChoice.getId());
			if (isWordCloud && !StringUtils.isEmpty(iChoice.getWordCloudResponse()))
			{
				String key 		= PollChoice.TEXT + "_" + iChoice.getId();
				String result   = iChoice.getWordCloudResponse();
				pollAnswer.put(key, result);
			}
		}
		// All selected ids are sent together as one list.
		pollAnswer.put(PollChoice.POLL_CHOICE_ID, choiceIds);
		try
		{
			// Ensure title is URL compatible.
			String titleEncoded = URLEncoder.encode(this.title, "UTF-8").replace("+", "%20");
			// Posting always bypasses the cache.
			Map<String, Object> response = 
					new ServiceCall(Session.getInstance().getAppUrl() + 
							String.format(Constants.getPollChoiceResponseURL(), titleEncoded), 
							"POST", 
							pollAnswer, 
							headers, 
							true).executeRequest();
			if (response != null)
			{
				Integer responseCode = Integer.valueOf(response.get("code").toString());
				String  responseMsg  = response.get("response").toString();
				// Both 200 and 204 count as success.
				if (responseCode.intValue() != HttpsURLConnection.HTTP_OK && responseCode.intValue() != HttpsURLConnection.HTTP_NO_CONTENT)
		        	 handleError(response.get("code").toString(), responseMsg);
		        if (responseCode.intValue() == HttpsURLConnection.HTTP_OK)
		        {
		        	if (!StringUtils.isEmpty(responseMsg))
		        	{
		        	}
		        }
			}
			else
				throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
		catch (Exception ex)
		{
			// A JalvaliaException raised in the try, such as handleError's, keeps its own error.
			if (ex instanceof JalvaliaException)
				throw (JalvaliaException) ex;
			Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
			throw new JalvaliaException(EError.UNEXPECTED_ERROR).add("exception", ex.getLocalizedMessage());
		}
		// This method never returns false; every failure is thrown instead.
		return true;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The write order must mirror Poll(Parcel). The dates are written as epoch milliseconds,
		// -1 for a missing one.
		dest.writeValue(this.id);
		dest.writeString(this.title);
		dest.writeByte((byte) (this.answered ? 1 : 0));
		dest.writeLong(this.startTime != null ? this.startTime.getTime() : -1);
		dest.writeLong(this.endTime != null ? this.endTime.getTime() : -1);
		dest.writeString(this.objectId);
		// Each choice is cast to PollChoice, so any other IPollChoice implementation throws
		// ClassCastException here. A poll without choices is written with an empty list.
		ArrayList<PollChoice> choices = new ArrayList<PollChoice>();
		if (this.getChoices() != null)
			for (IPollChoice choice : this.getChoices())
				choices.add((PollChoice)choice);
		dest.writeList(choices);
		dest.writeString(this.type != null ? this.type.name() : null);
		dest.writeString(this.objectType != null ? this.objectType.getName() : null);
	}
	
	public static final Parcelable.Creator<Poll> CREATOR = new Parcelable.Creator<Poll>() 
	{
        @Override
        public Poll createFromParcel(Parcel in) 
        {
            return new Poll(in); 
        }

        @Override
        public Poll[] newArray(int size) 
        {
            return new Poll[size];
        }
    };

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	@Override
	public String toString() {
		// Used as the poll's label in the mismatch log written by postPollAnswer.
		return String.valueOf(this.id);
	}
}
