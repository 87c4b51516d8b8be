package com.jalvalia.android.api.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.jalvalia.android.api.IPoll;
import com.jalvalia.android.api.IPollChoice;

import java.util.Map;

/**
 * Implementation of the <code>IPollChoice</code> interface
 */
public class PollChoice extends Common implements IPollChoice, Parcelable 
{	
	/**
	 * These key names are shared with the server JSON and with Poll.postPollAnswer.
	 */
	public final static String POLL_CHOICE_ID  = "poll_choice_id";
	public final static String TEXT            = "text";
	public final static String IMAGE           = "image";
	private Long    id;
	private String  text;
	private byte[]  image;
	IPoll			poll;
	private String	wordCloudResponse;
	
	/**
	 * @param poll The poll that provides the context of this choice.
	 * @param map A standard JSON Map returned from the server.
	 */
	public PollChoice(IPoll poll, Map<String,Object> map)
	{
		this.poll     = poll;
		if (map.containsKey(PollChoice.POLL_CHOICE_ID))
			this.id       = Long.parseLong(map.get(PollChoice.POLL_CHOICE_ID).toString());
		if (map.containsKey(PollChoice.TEXT))
			this.text     = map.get(PollChoice.TEXT).toString();
		// Must come after the id is parsed, because the key embeds it: id 7 gives "text_7".
		String key = PollChoice.TEXT + "_" + id;
		if (map.containsKey(key) && map.get(key) != null)
			this.wordCloudResponse = map.get(key).toString();
		if (map.containsKey(PollChoice.IMAGE))
			this.image    = Base64.decode(map.get(PollChoice.IMAGE).toString(), Base64.DEFAULT);			
	}
	
	/**
	 * Layout: id, image length, image bytes, text. A length of 0 means no image. wordCloudResponse
	 * is not restored, and poll is set again by Poll(Parcel).
	 */
	public PollChoice (Parcel in)
	{
		this.id = (Long) in.readValue(Long.class.getClassLoader());
		int imageLen = in.readInt();
		// An empty array and a null image both come back as null.
		if (imageLen > 0)
		{
			this.image = new byte[imageLen];
			// readByteArray needs an array of exactly the written length, which imageLen provides.
			in.readByteArray(this.image);
		}
		this.text = in.readString();
	}
		
	/**
	 * Retrieve the image associated with the IPollChoice, decoded from base 64.
	 */
	@Override
	public byte[] getImage()
	{
		return this.image;
	}
	
	/**
	 * Retrieve the text associated with the IPollChoice.
	 */
	@Override
	public String getText()
	{
		return this.text;
	}
	
	/**
	 * @return The reference to the poll that provides the context of this choice.
	 */
	@Override
	public IPoll getPoll()
	{
		return poll;
	}

	/**
	 * Retrieve the ID of the IPollChoice.
	 */
	@Override
	public Long getId() 
	{
		return id;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeValue(this.id);
		// An empty image is written as no image, the length 0 alone, as the reader expects.
		if (this.image != null && this.image.length > 0)
		{
			// The explicit length lets the reader size the array before it calls readByteArray.
			dest.writeInt(this.image.length);
			dest.writeByteArray(this.image);
		}
		else
			dest.writeInt(0);
		dest.writeString(this.text);
	}
	
	public static final Parcelable.Creator<PollChoice> CREATOR = new Parcelable.Creator<PollChoice>() 
	{
        @Override
        public PollChoice createFromParcel(Parcel in) 
        {
            return new PollChoice(in);
        }

        @Override
        public PollChoice[] newArray(int size) 
        {
            return new PollChoice[size];
        }
    };
    
    // The word cloud response given for this choice, if any.
	@Override
	public String getWordCloudResponse() {
		return wordCloudResponse;
	}
}
