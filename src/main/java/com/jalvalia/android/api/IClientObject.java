/*
 * Describes one client object of a given type, held as a field map with an id and an ETag, and
 * parcelable by Android.
 */
package com.jalvalia.android.api;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public interface IClientObject extends Parcelable {
	IClientObjectType getType();
	Map<String,Object> getData();
	Object getId();
	String getETag();
	void setETag(String eTag);
	boolean update(Map<String,Object> updateMap) throws JalvaliaException;
	boolean remove() throws JalvaliaException;
	List<IPoll> getPolls() throws JalvaliaException;
}
