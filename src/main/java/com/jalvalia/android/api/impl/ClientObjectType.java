/*
 * Represents one server-side object type by its name and field schema, and issues the REST calls
 * made against it: create, get, list, search, count, filtered update and delete, related-object
 * queries, bulk file upload and binary field download. The schema is fetched once from the
 * metadata endpoint in getSchema and cached both as a list and as a name-keyed map. Validation,
 * date conversion and response parsing all look fields up in that map, so they trigger the load
 * first when schema is null. Most request methods build auth headers, format the app URL with the
 * type name, run a ServiceCall, check the "code" entry and parse the "response" JSON into
 * ClientObject instances. Failed offline records are read, rewritten and deleted through a content
 * provider table filtered by this type's name.
 */
package com.jalvalia.android.api.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.http.HttpResponseCache;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalvalia.android.utils.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvalia.android.EValueType;
import com.jalvalia.android.FilterStatement;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IClientObject;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.listeners.OnImageDownload;
import com.jalvalia.android.impl.FieldMetadata;
import com.jalvalia.android.provider.OfflineSyncProvider;
import com.jalvalia.android.utils.Constants;
import com.jalvalia.android.utils.DateUtils;
import com.jalvalia.android.utils.EError;

import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;

import com.google.common.io.ByteStreams;

import reflection.FieldUtils;


/**
 * Holds the name, cached schema, key field name and three flags of one object type. Implementing
 * Parcelable lets an instance be written to a Parcel and rebuilt through CREATOR.
 */
public class ClientObjectType extends Common implements IClientObjectType,
		Parcelable {

	/**
	 * Delegates to the Parcel constructor, whose read order must stay identical to the write order
	 * in writeToParcel.
	 */
	public static final Parcelable.Creator<ClientObjectType> CREATOR = new Parcelable.Creator<ClientObjectType>() {
		@Override
		public ClientObjectType createFromParcel(Parcel in) {
			return new ClientObjectType(in);
		}

		@Override
		public ClientObjectType[] newArray(int size) {
			return new ClientObjectType[size];
		}
	};

	/**
	 * Type name substituted into every endpoint URL by String.format; bulkUpload, getCount,
	 * getSchema and create reject an empty one with an error naming "objectName".
	 */
	private String name;

	/**
	 * Null means the schema is not loaded yet, which every lazy-loading check here relies on. The
	 * empty list that getSchema returns on a 204 or 404 reply is not stored, so schema stays null
	 * in that case.
	 */
	private List<FieldMetadata> schema;

	private boolean isIdentityObject;

	private boolean isEnableOptimisticLocking;

	private boolean isEnableOfflineSync;

	/**
	 * The same field metadata keyed by field name for lookups; getSchema and buildSchemaMap fill
	 * it from the same data as the list.
	 */
	private Map<String, FieldMetadata> schemaMap;

	/**
	 * Name of the field whose metadata carries a true "key" flag, set while the schema is parsed;
	 * if several fields are flagged, the last one parsed wins.
	 */
	private String keyField;

	private static final String TAG = ClientObjectType.class.getSimpleName();

	/**
	 * No-argument constructor that leaves every field unset; ObjectMapper.readValue in
	 * getFailedOfflineRecords needs it to instantiate this class from stored JSON.
	 */
	public ClientObjectType() {
	}

	/**
	 * Builds the query parameters shared by the search methods. A negative start is clamped to 0,
	 * and a size of 0 or less becomes DEFAULT_PAGE_SIZE: start -5 with size 0 gives start 0 and
	 * the default size. Null or empty lists and an empty direction are left out of the map rather
	 * than sent as empty values.
	 */
	private Map<String, Object> buildCommonCriteria(int start, int size,
			List<String> fields, List<String> orderBy, String direction,
			List<String> groupBy) {

		Map<String, Object> map = new HashMap<String, Object>();

		map.put("start", start < 0 ? 0 : start);
		map.put("size", size <= 0 ? DEFAULT_PAGE_SIZE : size);

		if (orderBy != null && !orderBy.isEmpty()) {
			map.put("order_field", orderBy);
		}

		if (!StringUtils.isEmpty(direction)) {
			map.put("order_directive", direction);
		}

		if (groupBy != null && !groupBy.isEmpty()) {
			map.put("group_field", groupBy);
		}

		if (fields != null && !fields.isEmpty()) {
			map.put("fields", fields);
		}

		return map;
	}

	/**
	 * Fills schemaMap from a schema list that is already loaded. If the list is null or empty it
	 * calls getSchema instead, which fills both structures on a fresh fetch. For an empty but
	 * non-null list, getSchema returns that list at once, so schemaMap is left as it was.
	 */
	private void buildSchemaMap() throws JalvaliaException {
		if (schema == null || schema.isEmpty()) {
			getSchema();
		} else {
			// allocate the right number of entries to avoid map resizing
			int schemaEntries = schema.size();
			schemaMap = Maps.<String, FieldMetadata>newHashMapWithExpectedSize(
					schemaEntries);

			// A later entry with a duplicate name replaces the earlier one, so the map can hold
			// fewer entries than the list.
			for (FieldMetadata fmd : schema) {
				schemaMap.put(fmd.getName(), fmd);
			}
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
	 * side only would shift every later value.
	 */
	public ClientObjectType(Parcel in) {
		this.name = in.readString();
		this.keyField = in.readString();
		// A schema not yet loaded was written as null and comes back null, so it still loads.
		this.schema = in.readArrayList(ClientObjectType.class.getClassLoader());
		this.schemaMap = in.readHashMap(ClientObjectType.class.getClassLoader());
		// Each flag travels as one byte, with any nonzero value read as true, matching the 1 or 0
		// written in writeToParcel.
		isIdentityObject = in.readByte() != 0;
		isEnableOptimisticLocking = in.readByte() != 0;
		isEnableOfflineSync = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(keyField);
		dest.writeList(schema);
		dest.writeMap(schemaMap);
		dest.writeByte((byte) (isIdentityObject ? 1 : 0));
		dest.writeByte((byte) (isEnableOptimisticLocking ? 1 : 0));
		dest.writeByte((byte) (isEnableOfflineSync ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Turns one decoded JSON map into a ClientObject bound to this type, working on a copy so the
	 * input map is not changed. Values of fields the schema marks as DATE go through
	 * DateUtils.checkAndConvert. A DATE field whose value is null is left out of the copy. All
	 * other keys, including keys unknown to the schema, are copied unchanged. A null map gives a
	 * null result. Any failure, including one from loading the schema, becomes UNKNOWN_ERROR
	 * carrying the HTTP code and the exception message.
	 */
	private IClientObject parseClientObject(String responseCode,
			Map<String, Object> clientObjectMap) throws JalvaliaException {
		IClientObject ico = null;
		Map<String, Object> copy = new HashMap<String, Object>();
		try {
			if (clientObjectMap != null) {
				for (String key : clientObjectMap.keySet()) {
					// Checked inside the loop, so the schema is fetched only when the map has at
					// least one key; getSchema also fills schemaMap, which is read just below.
					if (schema == null) {
						// lazy initialization of schema
						getSchema();
					}
					if (schemaMap.containsKey(key)
							&& EValueType.DATE == schemaMap.get(key).getType()) {
						if (clientObjectMap.get(key) != null) {
							copy.put(key, DateUtils.checkAndConvert(clientObjectMap.get(key)));
						}
					} else {
						copy.put(key, clientObjectMap.get(key));
					}
				}
				ico = new ClientObject(this, copy);
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			throw new JalvaliaException(EError.UNKNOWN_ERROR)
					.add("http_code", responseCode).add(
							"exception", e.getMessage());
		}
		return ico;
	}

	/**
	 * Decodes a JSON array with the shared mapper and passes each element through
	 * parseClientObject, keeping the response order. A null decode result gives an empty list, and
	 * a null element adds a null entry. Decode errors are wrapped as UNKNOWN_ERROR with the HTTP
	 * code.
	 */
	private List<IClientObject> parseClientObjects(String responseCode,
			String jsonResponse) throws JalvaliaException {
		List<IClientObject> icoList = new ArrayList<IClientObject>();
		try {
			List<Map<String, Object>> result = mapper.readValue(jsonResponse,
					typeListMap);
			if (result != null) {
				for (Map<String, Object> map : result) {
					icoList.add(parseClientObject(responseCode, map));
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			throw new JalvaliaException(EError.UNKNOWN_ERROR)
					.add("http_code", responseCode).add(
							"exception", e.getMessage());
		}
		return icoList;
	}

	/**
	 * Uploads a whole file for one bulk operation. The format must be non-empty and in
	 * acceptableFileFormats as given; only the URL carries it lowercased. Operations other than
	 * the four listed fail with an unchecked UnsupportedOperationException rather than
	 * JalvaliaException.
	 */
	@Override
	public Map<String, Object> bulkUpload(FileInputStream is,
			String fileFormat, Operation operation) throws JalvaliaException {
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		// The multipart content type matches the body built below: a single "file" part that holds
		// the caller's stream.
		headers.put("Content-Type", "multipart/form-data");
		Map<String, Object> rval = null;

		if (StringUtils.isEmpty(name)) {
			throw new JalvaliaException(EError.MISSING_FIELD)
					.add("objectName");
		}

		if (Operation.CREATE != operation && Operation.UPDATE != operation
				&& Operation.DELETE != operation
				&& Operation.UPSERT != operation) {
			throw new UnsupportedOperationException(
					"Only create, update, upsert & delete operations are supported for this API.");
		}

		String urlConstant = null;

		// Each allowed operation has its own bulk endpoint; DELETE is the one that reaches the
		// final else, because the check above has already rejected every other value.
		if (Operation.CREATE == operation) {
			urlConstant = Constants.getBulkCreateURL();
		} else if (Operation.UPDATE == operation) {
			urlConstant = Constants.getBulkUpdateURL();
		} else if (Operation.UPSERT == operation) {
			urlConstant = Constants.getBulkUpsertURL();
		} else {
			urlConstant = Constants.getBulkDeleteURL();
		}

		String url = null;
		// first check if the file format sent by the user is acceptable or no
		if (fileFormat.isEmpty()) {
			throw new JalvaliaException(
					EError.buildError(
							EError.GENERIC_ERROR_STRING,
							"File format cannot be empty, expecting one of "
									+ acceptableFileFormats));
		} else if (!acceptableFileFormats.contains(fileFormat)) {
			// the file format is invalid
			throw new JalvaliaException(EError.buildError(
					EError.GENERIC_ERROR_STRING, "File format " + fileFormat
							+ " is not acceptable, only "
							+ acceptableFileFormats + " are supported"));
		}

		// The format is appended after String.format has filled the name into the endpoint, so it
		// is never read as a format pattern. A format accepted as "CSV" goes out as "?format=csv".
		url = String.format(Session.getInstance().getAppUrl() + urlConstant,
				name) + "?format=" + fileFormat.toLowerCase();

		// The body map holds only the stream; nothing in this method closes it, so it stays with
		// the caller.
		ImmutableMap.Builder postBodyBuilder = ImmutableMap.builder();
		postBodyBuilder.put("file", is);
		ImmutableMap postBody = postBodyBuilder.build();

		ServiceCall service = new ServiceCall(url,
				"POST", postBody, headers, false);

		Map<String, Object> jsonResponse = service.executeRequest();

		// Non-200 codes go to ResultMaps.handleError, and parsing below runs only if that call
		// returns normally.
		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				ResultMaps.handleError(jsonResponse, "code", response);
			}
			// A successful reply must decode to a JSON object. A null decode and any parse error
			// both end as UNKNOWN_ERROR tagged with the HTTP code, because the catch also rewraps
			// the exception thrown inside the try.
			try {
				Map<String, Object> result = mapper.readValue(response,
						typeMapStringObject);
				if (result != null) {
					rval = result;
				} else {
					throw new JalvaliaException(EError.UNKNOWN_ERROR);
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), e.getMessage(), e);
				throw new JalvaliaException(EError.UNKNOWN_ERROR).add(
						"http_code", jsonResponse
								.get("code").toString()).add(
						"exception", e.getMessage());
			}

		} else {

			throw new JalvaliaException(EError.UNKNOWN_ERROR);

		}

		return rval;
	}

	/**
	 * Short form with no extra query filters and the cache not bypassed; the download still goes
	 * through AsyncGetImage, as in the full overload.
	 */
	@Override
	public void downloadBinaryField(Object objectId, OnImageDownload listener)
			throws JalvaliaException {
		downloadBinaryField(objectId, null, listener, false);
	}

	/**
	 * Sends updateMap as query parameters and the date-converted criteria as the form body to the
	 * filter-update endpoint, and returns the server's reply read as a boolean. When a context
	 * exists, the network is down and offline sync is enabled, the update is queued in local
	 * storage under the criteria's key-field value, and false is returned without contacting the
	 * server.
	 */
	@Override
	public boolean filterUpdate(Map<String, Object> criteria,
			Map<String, Object> updateMap) throws JalvaliaException {
		boolean rval = false;
		// check if map is non null/non empty
		if (criteria == null || criteria.isEmpty()) {
			throw new JalvaliaException(EError.MISSING_FIELD)
					.add(ClientObjectType.class.getSimpleName());
		}
		Context context = ((Session) Session.getInstance()).getApplicationContext();
		// check if we are offline
		if (context != null && !Utils.isNetworkAvailable(context)
				&& isEnableOfflineSync()) {
			// we are offline and offline sync is enabled for this object
			Utils.writeObjectToStorage(updateMap, this, Operation.UPDATE, String
					.valueOf(criteria.get(getKeyField())));
			Log.e(TAG,
					"No connectivity could be established. Record will be written to local storage and synced when connectivity is available");
			return rval;
		}

		// UPDATE validation loads the schema if needed, rejects criteria keys whose schema field
		// is not updateable, and checks DATE and FILE value types.
		validateInputs(criteria, Operation.UPDATE);

		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		headers.put("Content-Type",
				"application/x-www-form-urlencoded");
		String filterUpdate = String.format(Session.getInstance().getAppUrl()
				+ Constants.getUpdateFilter(), name);

		ServiceCall service = new ServiceCall(Utils.appendQueryParams(
				filterUpdate, updateMap),
				"POST", getTransformedInput(criteria),
				headers, false);
		Map<String, Object> jsonResponse = service.executeRequest();

		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				ResultMaps.handleError(jsonResponse, "code", response);
			}
			// Boolean.valueOf gives true only for the text "true" in any letter case; any other
			// reply, a number for example, gives false.
			rval = Boolean.valueOf(response);
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}

		return rval;
	}

	/**
	 * Delegates with bypassCache false.
	 */
	@Override
	public IClientObject get(Object objectId) throws JalvaliaException {
		return get(objectId, false);
	}

	/**
	 * Checks every criteria key against the schema, then sends a HEAD request to the
	 * filtered-object endpoint and reads the count from the response text. Criteria must not be
	 * null; an empty map skips the key checks.
	 */
	@Override
	public Integer getCount(Map<String, Object> criteria)
			throws JalvaliaException {
		if (StringUtils.isEmpty(name)) {
			throw new JalvaliaException(EError.MISSING_INPUT)
					.add("objectName");
		}
		// When the schema is already loaded, this rebuilds schemaMap from the list on every count
		// call; otherwise it loads the schema first.
		buildSchemaMap();
		for (String key : criteria.keySet()) {
			// Unknown keys are refused before any request, and the error lists the schema's field
			// names so the caller can correct the filter.
			if (!schemaMap.containsKey(key)) {
				Log.e(TAG, key + " was not found in the schema, expect field "
						+ "to be on of " + schemaMap.keySet());
				throw new JalvaliaException(EError.buildError(
						EError.GENERIC_ERROR_STRING, key
								+ " was not found in the schema, expect field "
								+ "to be on of " + schemaMap.keySet()));
			}

			// FILE fields cannot be used as filters, so they are refused here too, before any
			// request is made.
			if (schemaMap.get(key).getType() == EValueType.FILE) {
				Log.e(TAG, "Binary filters are not supported," + "[" + key
						+ "]");
				throw new JalvaliaException(EError.buildError(
						EError.GENERIC_ERROR_STRING,
						"Binary filters are not supported," + "[" + key + "]"));
			}
		}

		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		String filteredObjects = String.format(Session.getInstance()
				.getAppUrl()
				+ Constants.getFilteredClientObjectHead(), name);

		ServiceCall service = new ServiceCall(Utils.appendQueryParams(
				filteredObjects, criteria), "HEAD",
				criteria, headers, false);

		Map<String, Object> jsonResponse = service.executeRequest();
		int cnt = 0;

		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				ResultMaps.handleError(jsonResponse, "code", response);
			}
			// check if the returned response is an Integer, if not, something
			// has gone wrong server side
			if (!StringUtils.isNumeric(response)) {
				Log.e(TAG, "Result from HEAD call expected to be an Integer, "
						+ "but found " + response);
				throw new JalvaliaException(EError.buildError(
						EError.GENERIC_ERROR_STRING,
						"Result from HEAD call expected to be an Integer, "
								+ "but found " + response));
			} else {
				cnt = Integer.parseInt(response);
			}
		} else {

			throw new JalvaliaException(EError.UNKNOWN_ERROR);

		}

		return cnt;
	}

	@JsonIgnore
	@Override
	public Map<Integer, IClientObject> getFailedOfflineRecords()
			throws Exception {
		// mContext is required for the content resolver; without it a plain Exception is thrown
		// before any query.
		if (mContext == null) {
			throw new Exception("Null context");
		}
		Map<Integer, IClientObject> objectsMap = new HashMap<Integer, IClientObject>();
		String[] cols = { "_id", "request_id",
				"client_object_operation",
				"client_object_type",
				"client_object_data", "http_request_status" };
		// Both values are bound to placeholders, so the type name is passed as query data and not
		// pasted into the selection text.
		String filter = "http_request_status=? AND client_object_type_name=?";
		// The status column is compared as text, so the 400 code is bound as the string "400".
		String[] filterValues = new String[] { String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST),
				getName() };

		Cursor cursor = null;

		try {
			cursor = mContext.getContentResolver().query(
					OfflineSyncProvider.OFFLINE_SYNC_URI, cols, filter, filterValues,
					null);

			// A null or empty cursor skips the loop, and an empty map is returned.
			if (cursor != null && !cursor.isClosed()
					&& cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					String jsonObject = cursor.getString(cursor
							.getColumnIndexOrThrow("client_object_data"));
					String clientObjType = cursor.getString(cursor
							.getColumnIndexOrThrow("client_object_type"));
					int clientObjectId = cursor.getInt(cursor
							.getColumnIndexOrThrow("_id"));
					String objectId = cursor.getString(cursor
							.getColumnIndexOrThrow("request_id"));

					// Each row stores the object's data and its type as separate JSON strings; an
					// empty string gives a null map or a null type for the rebuilt ClientObject.
					ObjectMapper mapper = Constants.getSafeMapper();
					Map<String, Object> objectMap = !StringUtils.isEmpty(jsonObject) ? mapper
							.readValue(jsonObject, Map.class) : null;
					ClientObjectType cot = !StringUtils.isEmpty(clientObjType) ? mapper
							.readValue(clientObjType, ClientObjectType.class)
							: null;
					ClientObject clientObj = new ClientObject(cot, objectMap);
					// The stored request_id is written into the ClientObject's id field by
					// reflection. If that field cannot be found, the row is logged and skipped, so
					// it is missing from the result.
					Field idField = FieldUtils.getIdField();
					if (idField != null) {
						idField.set(clientObj, objectId);
					} else {
						Log.e(TAG,
								"id field unavailable/null from ClientObject");
						continue;
					}
					objectsMap.put(clientObjectId, clientObj);
				}
			}
		} finally {
			// The cursor is closed even when JSON decoding or reflection throws; those exceptions
			// reach the caller unwrapped.
			if (cursor != null) {
				cursor.close();
			}
		}

		return objectsMap;
	}

	/**
	 * Delegates with no filters and the cache not bypassed.
	 */
	@Override
	public InputStream getInputStreamForBinaryField(Object objectId)
			throws JalvaliaException {
		return getInputStreamForBinaryField(objectId, null, false);
	}

	/**
	 * Passing start 0 and size 0 fails the paging check in the full overload, so no start or size
	 * parameters are sent, and no fields, sort or filters either.
	 */
	@Override
	public List<IClientObject> getRelatedObjects(String relatedFieldName,
			String destObjectName) throws JalvaliaException {

		return getRelatedObjects(relatedFieldName, destObjectName, 0, 0, false, null, null, null);

	}

	@JsonIgnore
	@Override
	public List<FieldMetadata> getSchema() throws JalvaliaException {

		if (StringUtils.isEmpty(name))
			throw new JalvaliaException(EError.MISSING_INPUT)
					.add("objectName");

		if (schema != null) {
			return schema;
		}

		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		final ServiceCall service = new ServiceCall(String.format(Session
				.getInstance().getAppUrl()
				+ Constants.getClientObjectMetadata(), name),
				"GET", null, headers, false);

		final Map<String, Object> jsonResponse = new HashMap<String, Object>();
		// The request runs on a separate thread while the caller blocks in join until it ends; the
		// final map carries the reply from that thread to this one.
		Thread schemaThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> result = service.executeRequest();
				jsonResponse.putAll(result);
			}
		});
		schemaThread.start();
		try {
			// join creates a happens-before edge, so entries the worker thread put into
			// jsonResponse are visible here without further synchronization.
			schemaThread.join();
			if (!jsonResponse.isEmpty()) {
				int statusCode = Integer.valueOf(jsonResponse.get(
						"code").toString());
				String response = jsonResponse.get("response")
						.toString();

				// 204 and 404 mean there is no schema, and an empty list is returned. Other
				// non-200 codes go to Common.handleError, whose exception is caught below and
				// rethrown as UNKNOWN_ERROR.
				if (statusCode != HttpURLConnection.HTTP_NO_CONTENT && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
					if (statusCode != HttpURLConnection.HTTP_OK) {
						Common.handleError(jsonResponse.get("code")
								.toString(), response);
					}
					List<Map<String, Object>> result = mapper.readValue(
							response, typeListMap);
					if (result != null) {
						// allocate the right number of entries to avoid map resizing
						schema = new ArrayList<FieldMetadata>(result.size());
						schemaMap = Maps.<String, FieldMetadata>newHashMapWithExpectedSize(
								result.size());
						// Each entry must carry name, data_type, updateable and required. A
						// missing one aborts the load with DATA_FORMAT_ERROR, which the outer
						// catch rewraps as UNKNOWN_ERROR.
						for (Map<String, Object> map : result) {
							FieldMetadata fmd = null;
							String fieldName = null;
							EValueType valueType = null;
							boolean required = false, keyField = false, updateable = false, hasParent = false;
							if (map.containsKey("name")) {
								fieldName = map.get(
										"name").toString();
							} else {
								throw new JalvaliaException(
										EError.DATA_FORMAT_ERROR)
										.add("name");
							}
							if (map.containsKey("data_type")) {
								// The data_type text must match an EValueType constant name
								// exactly; otherwise Enum.valueOf throws IllegalArgumentException,
								// which also ends as UNKNOWN_ERROR.
								valueType = Enum.valueOf(
										EValueType.class,
										map.get(
												"data_type")
												.toString());
							} else {
								throw new JalvaliaException(
										EError.DATA_FORMAT_ERROR)
										.add("data_type");
							}
							if (map.containsKey("updateable")) {
								updateable = Boolean
										.parseBoolean(map
												.get("updateable")
												.toString());
							} else {
								throw new JalvaliaException(
										EError.DATA_FORMAT_ERROR)
										.add("updateable");
							}
							if (map.containsKey("required")) {
								required = Boolean
										.parseBoolean(map
												.get("required")
												.toString());
							} else {
								throw new JalvaliaException(
										EError.DATA_FORMAT_ERROR)
										.add("required");
							}
							// has_parent and key are optional and count only when the JSON value
							// is a real boolean, so a string "true" is ignored and the flag stays
							// false.
							if (map.containsKey("has_parent")
									&& map.get("has_parent") instanceof Boolean) {
								hasParent = Boolean
										.parseBoolean(map
												.get("has_parent")
												.toString());
							}
							if (map.containsKey("key")
									&& map.get("key") instanceof Boolean) {
								keyField = Boolean.parseBoolean(map.get(
										"key").toString());
								// The local boolean named keyField shadows the field, which is why
								// this.keyField is used to record the key field's name.
								if (keyField)
									this.keyField = map.get(
											"name").toString();
							}

							// create meta data
							fmd = new FieldMetadata(fieldName, valueType,
									required, updateable, keyField, hasParent);
							schemaMap.put(fmd.getName(), fmd);
							schema.add(fmd);
						} // end of for
					} // end of parsing
					else
						throw new JalvaliaException(EError.UNKNOWN_ERROR);
				} else {
					return Collections.emptyList();
				}
			} else {
				throw new JalvaliaException(EError.UNKNOWN_ERROR);
			}
		} catch (Exception e) {
			// Every failure in the fetch and parse, including JalvaliaException thrown above, is
			// rethrown as UNKNOWN_ERROR with the HTTP code, or "null" when no code arrived.
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			throw new JalvaliaException(EError.UNKNOWN_ERROR).add(
					"http_code", String.valueOf(jsonResponse.get(
							"code"))).add(
					"exception", e.getMessage());
		}

		return schema;
	}

	/**
	 * Returns a copy of criteria with DATE values formatted by DateUtils.format, leaving the
	 * caller's map unchanged. A DATE value that is neither a Date nor a Long raises
	 * DATA_FORMAT_ERROR, and so does a null one. A Long is read as epoch milliseconds, so 0L
	 * becomes the epoch instant before formatting. Keys missing from the schema pass through
	 * untouched. Null criteria fail in the HashMap copy constructor.
	 */
	public Map<String, Object> getTransformedInput(Map<String, Object> criteria)
			throws JalvaliaException {
		Map<String, Object> transformed = new HashMap<String, Object>(criteria);

		if (schema == null) {
			// lazy initialization of schema
			getSchema();
		}

		// Replacing values of existing keys while iterating keySet is allowed, because put on an
		// existing key does not structurally change a HashMap.
		for (String key : transformed.keySet()) {
			FieldMetadata fmd = schemaMap.get(key);
			if (fmd != null) {
				// key is defined as a part of field metadata, check if conversions
				// are needed
				// check if the fmd field value is a valid date object
				if ((fmd.getType() == EValueType.DATE)
						&& !(transformed.get(key) instanceof Date)
						&& !(transformed.get(key) instanceof Long))
				{throw new JalvaliaException(EError.DATA_FORMAT_ERROR)
						.add(key);}
				if (fmd.getType() == EValueType.DATE
						&& transformed.get(key) instanceof Date) {
					Date date = (Date) transformed.get(key);
					transformed.put(key, DateUtils.format(date));
				} else if (fmd.getType() == EValueType.DATE
						&& transformed.get(key) instanceof Long) {
					Date date = new Date(Long.parseLong(transformed.get(key)
							.toString()));
					transformed.put(key, DateUtils.format(date));
				}
			} 
		}
		return transformed;
	}

	/**
	 * Delegates with bypassCache false.
	 */
	@Override
	public List<IClientObject> list(int start, int size, List<String> fields)
			throws JalvaliaException {
		return list(start, size, fields, false);
	}

	/**
	 * Deletes the objects matching criteria through the filter-delete endpoint, with the criteria
	 * as query parameters. The result is true whenever no exception was raised; a non-200 reply is
	 * passed to ResultMaps.handleError.
	 */
	@Override
	public boolean remove(Map<String, Object> criteria) throws JalvaliaException {
		boolean rval = true;
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		String filterDelete = String.format(Session.getInstance().getAppUrl()
				+ Constants.getFilterDeleteClientObject(), getName());
		// The "?" is added in every case, so the URL ends with "?" followed by whatever
		// appendParams produces for the criteria.
		filterDelete += "?" + Utils.appendParams(criteria);

		ServiceCall service = new ServiceCall(filterDelete,
				"DELETE", criteria, headers, false);
		Map<String, Object> jsonResponse = service.executeRequest();

		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				ResultMaps.handleError(jsonResponse, "code", response);
			}
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
		return rval;
	}

	/**
	 * Deletes each listed row from the offline table, matching both _id and this type's name so
	 * rows of other types are not touched. Returns ids mapped to error text. An id whose delete
	 * removed a number of rows other than one gets a generic message; an id whose delete threw
	 * gets the exception message. An empty set returns an empty map.
	 */
	@Override
	public Map<Integer, String> removeOfflineRecords(Set<Integer> recordIds)
			throws Exception {
		if (mContext == null) {
			throw new Exception("Null context");
		}
		Map<Integer, String> errorMap = new HashMap<Integer, String>();
		String filter = "_id=? AND client_object_type_name=?";
		String err = null;
		int deletedRows = 0;
		// One argument array is reused for every id, and both of its slots are set again before
		// each delete.
		String[] filterFields = new String[2];
		for (Integer recordId : recordIds) {
			filterFields[0] = String.valueOf(recordId);
			filterFields[1] = getName();
			err = "An exception occurred while deleting record " + recordId;
			try {
				deletedRows = mContext.getContentResolver().delete(
						OfflineSyncProvider.OFFLINE_SYNC_URI, filter, filterFields);
				if (deletedRows != 1) {
					errorMap.put(recordId, err);
				}
			} catch (Exception e) {
				Log.e(TAG,
						"Delete for " + recordId + " failed with message "
								+ e.getMessage(), e);
				errorMap.put(recordId, e.getMessage());
			}
		}

		return errorMap;
	}

	@Override
	public List<IClientObject> search(int start, int size,
			Map<String, Object> input, List<String> sortFields)
			throws JalvaliaException {
		return search(start, size, input, sortFields, false);
	}

	@Override
	public List<IClientObject> searchByLocation(double latitude,
			double longitude, int widthInMiles) throws JalvaliaException {
		return searchByLocation(latitude, longitude, widthInMiles, false);
	}

	@Override
	public List<IClientObject> searchWithFilterStatement(int start, int size,
			List<FilterStatement> criteria, List<String> orderBy,
			List<String> groupBy, String direction, List<String> fields)
			throws JalvaliaException {
		return searchWithFilterStatement(start, size, criteria, orderBy,
				groupBy, direction, fields, false);
	}

	/**
	 * Rewrites the stored data of the given offline rows and marks each one PENDING with a fresh
	 * request_time. The rows are first selected with one IN query built from the map's keys: keys
	 * 3 and 7 give "_id IN (?,?)" with arguments "3" and "7". Failures on single rows are recorded
	 * in the returned map and do not stop the others. A null context or a null cursor throws
	 * NullPointerException instead.
	 */
	@Override
	public Map<Integer, String> updateFailedOfflineRecords(
			Map<Integer, IClientObject> clientObjectsMap) {
		if (mContext == null) {
			throw new NullPointerException("Null context");
		}
		String[] cols = { "_id",
				"client_object_type_name",
				"client_object_type",
				"client_object_data", "request_id",
				"request_time", "http_request_status" };
		// array to append all record ids to be used as query for "IN" clause
		StringBuilder queryArray = new StringBuilder("_id IN (");
		int count = 0;
		// Sized to the map so each placeholder gets exactly one argument, filled in the same key
		// order in which the loop appends the placeholders.
		String[] inClauseQueryParams = new String[clientObjectsMap.size()];
		// a map to track failures differently, contains the id and the error
		// message associated with it
		Map<Integer, String> errorMap = new HashMap<Integer, String>();
		for (Integer id : clientObjectsMap.keySet()) {
			if (count > 0) {
				queryArray.append(",");
			}
			queryArray.append("?");
			inClauseQueryParams[count] = String.valueOf(id);
			count++;
		}

		// end the array
		queryArray.append(")");
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		String[] filterFields = new String[1];
		try {
			cursor = mContext.getContentResolver().query(
					OfflineSyncProvider.OFFLINE_SYNC_URI, cols, queryArray.toString(),
					inClauseQueryParams, null);
			if (cursor == null) {
				Log.e(TAG, "Content provider query resulted in a null cursor. "
						+ "Aborting operation");
				throw new NullPointerException(
						"Null cursor from database query operation");
			} else {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						// -1 marks a row whose _id could not be read, so an error from getInt is
						// still recorded under a key.
						int objectId = -1;
						try {
							objectId = cursor.getInt(cursor
									.getColumnIndexOrThrow("_id"));

							// The int _id is autoboxed to Integer, which matches the map's key
							// type for this lookup.
							IClientObject object = clientObjectsMap
									.get(objectId);
							if (object == null) {
								Log.e(TAG, "Null client object for record with "
										+ "id " + objectId);
								errorMap.put(objectId, "Null client object");
								continue;
							}
							// convert the client object to a string; errors are
							// handled per record so one failure does not stop the
							// remaining updates
							ObjectMapper mapper = Constants.getSafeMapper();
							String jsonObject = mapper
									.writeValueAsString(object.getData());
							// The same ContentValues is reused for every row, so it is cleared
							// first to hold only this row's values.
							values.clear();
							values.put(
									"client_object_data", jsonObject);
							values.put(
									"http_request_status", "PENDING");
							// request_time is stored as the current epoch milliseconds in text
							// form.
							values.put("request_time", String
									.valueOf(new Date().getTime()));

							filterFields[0] = String.valueOf(objectId);

							int updatedRows = mContext.getContentResolver().update(
									OfflineSyncProvider.OFFLINE_SYNC_URI, values, "_id=?",
									filterFields);

							// Exactly one row must change; any other count is recorded as a
							// failure for that id.
							if (updatedRows != 1) {
								Log.e(TAG, "Update on record with id "
										+ objectId + " failed");
								errorMap.put(objectId,
										"Update failed with an unknown reason");
							} else {
								Log.i(TAG,
										"Write to storage successful for "
												+ "UPDATE operation. Update on "
												+ "record with id " + objectId
												+ " succeeded");
							}

						} catch (Exception e) {
							Log.e(TAG, "Failed to update record with id "
									+ objectId, e);
							errorMap.put(objectId, e.getMessage());
						}
					}
				} else {
					Log.e(TAG, "No records found to be updated");
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return errorMap;
	}

	/**
	 * Checks input against the schema for one operation. On CREATE each required non-key field
	 * must be present and non-null; on UPDATE each schema field in the input must be updateable.
	 * For every operation, DATE fields must hold a Date or a Long and FILE fields an InputStream
	 * or a byte[]. Keys unknown to the schema pass without checks.
	 */
	public void validateInputs(Map<String, Object> criteria, Operation operation)
			throws JalvaliaException {
		// lazy initialization of the schema if it's null or empty
		if (schema == null) {
			getSchema();
		}
		// schemaMap is rebuilt when absent or empty even if the list is present, because every
		// check below looks fields up by name.
		if (schemaMap == null || schemaMap.isEmpty()) {
			buildSchemaMap();
		}
		Set<String> requiredFields = new HashSet<String>();
		for (FieldMetadata fmd : schema) {
			// Key fields are kept out of the required set even when their metadata marks them
			// required.
			if (fmd.isRequired() && Operation.CREATE == operation
					&& !fmd.isKey()) {
				requiredFields.add(fmd.getName());
			}
		}
		// A required field that is missing or mapped to null on CREATE, for example, throws
		// MISSING_REQUIRED_FIELD naming the field and this type.
		for (String requiredField : requiredFields) {
			if (!criteria.containsKey(requiredField)
					|| criteria.get(requiredField) == null) {
				throw new JalvaliaException(EError.buildError(
						EError.MISSING_REQUIRED_FIELD, requiredField, getName()));
			}
		}

		for (String key : criteria.keySet()) {
			// validate each key from the user input
			FieldMetadata fmd = schemaMap.get(key);
			if (fmd != null) {
				// key is defined as a part of field metadata, check if it's a
				// required field
				// validate based on the operation
				switch (operation) {
				case CREATE:
					// if it's a required field, check if the user sent the
					// value; an UPDATE may carry only a part of the record, so
					// required fields are only checked on CREATE

					if (fmd.isRequired()
							&& (!criteria.containsKey(key) || (criteria
									.get(key) == null))) {
						throw new JalvaliaException(
								EError.MISSING_REQUIRED_FIELD).add(key).add(
								getName());
					} else if (!fmd.isKey() && !criteria.containsKey(key)
							&& (criteria.get(key) != null)) {
						throw new JalvaliaException(EError.DATA_FORMAT_ERROR)
								.add(key);
					} else if (fmd.hasParent() && criteria.containsKey(key)
							&& fmd.getType().equals(EValueType.NUMERIC)) {
						// a field with a parent has to hold a positive number
						if (!StringUtils.isNumeric(criteria.get(key).toString())) {
							throw new JalvaliaException(
									EError.buildError(EError.INVALID_INPUT,
											criteria.get(key), key));
						} else if (Integer.parseInt(criteria.get(key)
								.toString()) < 1) {
							throw new JalvaliaException(
									EError.buildError(EError.INVALID_INPUT,
											criteria.get(key), key));
						}
					}
					break;
				case UPDATE:
					if (!fmd.isUpdateable()) {
						throw new JalvaliaException(EError.buildError(
								EError.INVALID_INPUT, key, getName()));
					}
					break;
				default:
					break;
				}
				// This check runs for every operation; null is an instance of neither type, so a
				// DATE field given null is rejected here.
				if ((fmd.getType() == EValueType.DATE)
						&& !(criteria.get(key) instanceof Date)
						&& !(criteria.get(key) instanceof Long))
					throw new JalvaliaException(EError.DATA_FORMAT_ERROR)
							.add(key);

				// FILE fields accept only an InputStream or a raw byte array; null and other
				// values are rejected with DATA_FORMAT_ERROR.
				if ((fmd.getType() == EValueType.FILE)
						&& !(criteria.get(key) instanceof InputStream)
						&& !(criteria.get(key) instanceof byte[]))
					throw new JalvaliaException(EError.DATA_FORMAT_ERROR)
							.add(key);
			}

		}
	}

	/**
	 * Validates criteria for CREATE, posts the date-converted copy as JSON, and returns a
	 * ClientObject built from the server's reply. When offline with sync enabled, the criteria are
	 * queued in local storage, and a ClientObject built from the unvalidated input is returned at
	 * once.
	 */
	@Override
	public ClientObject create(Map<String, Object> criteria)
			throws JalvaliaException {
		Context context = ((Session) Session.getInstance()).getApplicationContext();
		// check if we are offline
		if (context != null && !Utils.isNetworkAvailable(context)
				&& isEnableOfflineSync()) {
			// we are offline and offline sync is enabled for this object
			Utils.writeObjectToStorage(criteria, this, Operation.CREATE, null);
			Log.e(TAG,
					"No connectivity could be established. Record will be written to local storage and synced when connectivity is available");
			return new ClientObject(this, criteria);
		}

		validateInputs(criteria, Operation.CREATE);
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		headers.put("Content-Type", "application/json");
		ClientObject ico = null;
		if (criteria == null) {
			throw new JalvaliaException(EError.MISSING_FIELD)
					.add("ClientObject");
		}
		if (StringUtils.isEmpty(name)) {
			throw new JalvaliaException(EError.MISSING_FIELD)
					.add("objectName");
		}
		String createURL = String.format(Session.getInstance().getAppUrl()
				+ Constants.getCreateClientObject(), name);

		ServiceCall service = new ServiceCall(createURL,
				"POST", getTransformedInput(criteria), headers,
				false);

		Map<String, Object> jsonResponse = service.executeRequest();

		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				ResultMaps.handleError(jsonResponse, "code", response);
			}

			// The reply must decode to a JSON object, and the new ClientObject uses it as
			// returned, without the DATE conversion that parseClientObject applies.
			try {
				Map<String, Object> result = mapper.readValue(response,
						typeMapStringObject);
				if (result != null) {
					ico = new ClientObject(this, result);
				} else
					throw new JalvaliaException(EError.UNKNOWN_ERROR);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), e.getMessage(), e);
				throw new JalvaliaException(EError.UNKNOWN_ERROR).add(
						"http_code", jsonResponse
								.get("code").toString()).add(
						"exception", e.getMessage());
			}
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);

		}
		return ico;
	}

	/**
	 * Builds the object's URL with optional filter query parameters, asks for an octet-stream
	 * body, and hands the call to AsyncGetImage, which reports to the listener. The listener is
	 * checked up front because it is the only way the bytes come back.
	 */
	@Override
	public void downloadBinaryField(Object objectId,
			Map<String, Object> filters, OnImageDownload listener,
			boolean bypassCache) throws JalvaliaException {
		if (listener == null) {
			throw new IllegalArgumentException(
					"Listener for file download cannot be null");
		}
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		headers.put("Connection", "close");
		headers.put("Accept", "application/octet-stream");

		String url = String.format(Session.getInstance().getAppUrl()
				+ Constants.getClientObject(), name, String.valueOf(objectId));
		url = Utils.appendQueryParams(url, filters);
		ServiceCall service = new ServiceCall(url, "GET",
				null, headers, bypassCache);
		new AsyncGetImage(service, listener).execute();
	}

	/**
	 * Fetches one object by id. 204 and 404 give an empty ClientObject of this type rather than
	 * null or an error. A 200 reply is parsed with DATE conversion and tagged with the ETag
	 * reported by service.getETag.
	 */
	@Override
	public IClientObject get(Object objectId, boolean bypassCache)
			throws JalvaliaException {
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		// String.valueOf puts a null id into the URL as the text "null".
		String getUrl = String.format(Session.getInstance().getAppUrl()
				+ Constants.getClientObject(), name, String.valueOf(objectId));
		IClientObject ico = null;
		ServiceCall service = new ServiceCall(getUrl, "GET",
				null, headers, bypassCache);

		Map<String, Object> jsonResponse = service.executeRequest();

		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();

			if (statusCode != HttpURLConnection.HTTP_NO_CONTENT && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				if (statusCode != HttpURLConnection.HTTP_OK) {
					ResultMaps.handleError(jsonResponse, "code", response);
				}
				try {
					Map<String, Object> result = mapper.readValue(response,
							typeMapStringObject);
					ico = parseClientObject(jsonResponse.get(
							"code").toString(), result);
					if (ico != null) {
						ico.setETag(service.getETag());
					}
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage(), e);
					throw new JalvaliaException(EError.UNKNOWN_ERROR).add(
							"http_code",
							jsonResponse.get("code").toString()).add(
							"exception", e.getMessage());
				}
			} else {
				// create an empty ClientObject and return it
				Log.w(getClass().getCanonicalName(), "Client object not found");
				ico = new ClientObject(this, ImmutableMap.<String, Object>builder()
						.build());
			}
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
		return ico;
	}

	/**
	 * Issues the same request as downloadBinaryField, but synchronously, and returns the stream
	 * from executeRequestForStream; nothing here closes that stream.
	 */
	@Override
	public InputStream getInputStreamForBinaryField(Object objectId,
			Map<String, Object> filters, boolean bypassCache)
			throws JalvaliaException {
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		headers.put("Connection", "close");
		headers.put("Accept", "application/octet-stream");

		String url = String.format(Session.getInstance().getAppUrl()
				+ Constants.getClientObject(), name, String.valueOf(objectId));
		url = Utils.appendQueryParams(url, filters);
		ServiceCall service = new ServiceCall(url, "GET",
				null, headers, bypassCache);
		return service.executeRequestForStream();
	}

	/**
	 * Lists objects of destObjectName that are related to this object through relatedFieldName. A
	 * separate ClientObjectType for the destination is built and its schema loaded first, so the
	 * reply is parsed with the destination's fields and DATE types. 204 and 404 give an empty
	 * list.
	 */
	@Override
	public List<IClientObject> getRelatedObjects(String relatedFieldName,
			String destObjectName, int startIndex, int pageSize,
			boolean bypassCache, List<String> fields,
			Map<String, Object> sortFields, List<FilterStatement> filters)
			throws JalvaliaException {
		// An empty field name is rejected before any request; the error carries that value and
		// this type's key field name.
		if (StringUtils.isEmpty(relatedFieldName)) {
			throw new JalvaliaException(EError.buildError(EError.INVALID_INPUT,
					relatedFieldName, getKeyField()));
		}

		ClientObjectType type = new ClientObjectType(destObjectName);

		type.getSchema();
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		List<IClientObject> icoList = null;

		Map<String, Object> filterParams = new HashMap<String, Object>();

		// add size and start as part of the match criteria
		if (startIndex >= 0 && pageSize > 0) {
			filterParams.put("start", startIndex);
			filterParams.put("size", pageSize);
		}

		if (fields != null && !fields.isEmpty()) {
			filterParams.put("fields", fields);
		}

		if (filters != null && !filters.isEmpty()) {
			filterParams.put("filter", getTransformedFilter(filters));
		}

		if (sortFields != null && !sortFields.isEmpty()) {
			// The sort entries go in last, so they override start, size, fields or filter if they
			// use the same keys.
			filterParams.putAll(sortFields);
		}

		String getRelatedObjects = String.format(Session.getInstance()
				.getAppUrl()
				+ Constants.getRelatedClientObjects(), getName(),
				relatedFieldName, destObjectName);
		getRelatedObjects = Utils.appendQueryParams(getRelatedObjects,
				filterParams);
		ServiceCall service = new ServiceCall(getRelatedObjects,
				"GET", null, headers, bypassCache);
		Map<String, Object> jsonResponse = service.executeRequest();
		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();

			if (statusCode != HttpURLConnection.HTTP_NO_CONTENT && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				if (statusCode != HttpURLConnection.HTTP_OK) {
					ResultMaps.handleError(jsonResponse, "code", response);
				}
				try {
					icoList = type.parseClientObjects(String.valueOf(statusCode),
							response);

				} catch (Exception e) {

					Log.e(getClass().getSimpleName(), e.getMessage(), e);
					throw new JalvaliaException(EError.UNKNOWN_ERROR).add(
							"http_code",
							jsonResponse.get("code").toString()).add(
							"exception", e.getMessage());
				}
			} else {

				Log.w(getClass().getCanonicalName(), "Client object not found");
				icoList = Collections.emptyList();
			}
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
		return icoList;
	}

	/**
	 * Fetches one page of objects. start and size are sent as given, without the clamping that
	 * buildCommonCriteria applies for search. 204, 404 and an empty body all give an empty list.
	 */
	@Override
	public List<IClientObject> list(int start, int size, List<String> fields,
			boolean bypassCache) throws JalvaliaException {
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		Map<String, Object> queryParams = new HashMap<String, Object>();
		if (fields != null && !fields.isEmpty()) {
			queryParams.put("fields", fields);
		}
		queryParams.put("start", start);
		queryParams.put("size", size);

		String listObjectUrl = String.format(Session.getInstance().getAppUrl()
				+ Constants.listClientObjectField(), name);
		listObjectUrl = Utils.appendQueryParams(listObjectUrl, queryParams);
		List<IClientObject> list = null;
		ServiceCall service = new ServiceCall(listObjectUrl, "GET",
				null, headers, bypassCache);

		Map<String, Object> jsonResponse = service.executeRequest();
		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();
			if (statusCode == HttpURLConnection.HTTP_NO_CONTENT || statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				list = Collections.emptyList();
			} else {
				if (statusCode != HttpURLConnection.HTTP_OK) {
					ResultMaps.handleError(jsonResponse, "code", response);
				}
				if (StringUtils.isEmpty(response)) {
					list = Collections.emptyList();
				} else {
					list = parseClientObjects(jsonResponse
							.get("code").toString(), response);
				}
			}
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
		return list;
	}

	/**
	 * Delegates with bypassCache false.
	 */
	@Override
	public List<IClientObject> search(int startIndex, int pageSize,
			Map<String, Object> filterAndSortFields, List<String> fields,
			List<String> orderFields, String direction) throws JalvaliaException {
		return search(startIndex, pageSize, filterAndSortFields, fields,
				orderFields, direction, false);
	}

	/**
	 * Searches by coordinates through the shared private search. The size argument, named
	 * widthInMiles in the short overload, is sent as the "size" parameter, with no start or
	 * ordering parameters.
	 */
	@Override
	public List<IClientObject> searchByLocation(double latitude,
			double longitude, int size, boolean bypassCache)
			throws JalvaliaException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("size", size);
		params.put("latitude", latitude);
		params.put("longitude", longitude);

		return search(params, bypassCache);

	}

	/**
	 * Builds the common paging and ordering parameters, adds the filter statements as strings from
	 * getTransformedFilter under "filter", and runs the shared search. A null or empty filter list
	 * still adds an empty "filter" entry.
	 */
	@Override
	public List<IClientObject> searchWithFilterStatement(int start, int size,
			List<FilterStatement> filters, List<String> orderBy,
			List<String> groupBy, String sortDirection, List<String> fields,
			boolean bypassCache) throws JalvaliaException {
		Map<String, Object> params = buildCommonCriteria(start, size, orderBy,
				groupBy, sortDirection, fields);
		params.put("filter", getTransformedFilter(filters));

		return search(params, bypassCache);
	}

	/**
	 * Delegates with bypassCache false.
	 */
	@Override
	public List<IClientObject> search(int start, int size,
			Map<String, Object> filterAndSortFields, List<String> fields,
			List<String> orderFields, String direction,
			List<String> groupFields) throws JalvaliaException {
		return search(start, size, filterAndSortFields, fields, orderFields,
				direction, groupFields, false);
	}

	/**
	 * filterAndSortFields are merged last, so their entries override paging or ordering parameters
	 * built from the other arguments whenever the keys match.
	 */
	@Override
	public List<IClientObject> search(int start, int size,
			Map<String, Object> filterAndSortFields, List<String> fields,
			List<String> orderFields, String direction,
			List<String> groupFields, boolean bypassCache) throws JalvaliaException {
		Map<String, Object> params = buildCommonCriteria(start, size, fields,
				orderFields, direction, groupFields);
		if (filterAndSortFields != null && !filterAndSortFields.isEmpty()) {
			// filter and sort fields available, build out the url accordingly
			params.putAll(filterAndSortFields);
		}

		return search(params, bypassCache);
	}

	/**
	 * Delegates with no group fields.
	 */
	@Override
	public List<IClientObject> search(int start, int size,
			Map<String, Object> filterAndSortFields, List<String> fields,
			List<String> orderFields, String direction, boolean bypassCache)
			throws JalvaliaException {
		return search(start, size, filterAndSortFields, fields, orderFields,
				direction, null, bypassCache);
	}

	/**
	 * Creates a type by name only; the schema is fetched lazily the first time a method needs it.
	 */
	public ClientObjectType(String name) {
		super();
		this.name = name;
	}

	/**
	 * Delegates with no ordering fields, direction or group fields.
	 */
	@Override
	public List<IClientObject> search(int start, int size,
			Map<String, Object> filterAndSortFields, List<String> fields,
			boolean bypassCache) throws JalvaliaException {
		return search(start, size, filterAndSortFields, fields, null, null,
				null, bypassCache);
	}

	/**
	 * Uses a schema the caller already holds and builds the name index from it. Any exception from
	 * buildSchemaMap, which may fetch when the list is null or empty, is printed and swallowed, so
	 * construction itself does not fail.
	 */
	public ClientObjectType(String name, List<FieldMetadata> schema) {
		this.name = name;
		this.schema = schema;

		try {
			buildSchemaMap();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Shared GET to the search endpoint, with all criteria as query parameters. 204 and 404 mean
	 * no matches and give an empty list; other replies are parsed with this type's schema.
	 */
	private List<IClientObject> search(Map<String, Object> criteria,
			boolean bypassCache) throws JalvaliaException {
		List<IClientObject> icoList = null;
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		String searchUrl = String.format(Session.getInstance().getAppUrl()
				+ Constants.getSearchClientObject(), name);
		searchUrl = Utils.appendQueryParams(searchUrl, criteria);
		ServiceCall service = new ServiceCall(searchUrl,
				"GET", criteria, headers, bypassCache);
		Map<String, Object> jsonResponse = service.executeRequest();

		if (jsonResponse != null) {
			int statusCode = ResultMaps.statusCode(jsonResponse, "code");
			String response = jsonResponse.get("response").toString();
			if (statusCode != HttpURLConnection.HTTP_NO_CONTENT && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				if (statusCode != HttpURLConnection.HTTP_OK) {
					ResultMaps.handleError(jsonResponse, "code", response);
				}
				icoList = parseClientObjects(jsonResponse
						.get("code").toString(), response);

			} else {
				icoList = Collections.emptyList();
			}
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
		return icoList;
	}

	/**
	 * Delegates with the cache not bypassed and no sorting or filters.
	 */
	@Override
	public List<IClientObject> getRelatedObjects(String relatedFieldName,
			String destObjectName, List<String> fields, int startIndex,
			int pageSize) throws JalvaliaException {
		return getRelatedObjects(relatedFieldName, destObjectName, startIndex,
				pageSize, false, fields, null, null);
	}

	/**
	 * Turns each FilterStatement into "field%20alias%20value" text, with the spaces already
	 * percent-encoded. Date values go through DateUtils.format, and a null value leaves the value
	 * part off. Field "age" with an operator whose alias is "gt" and value 30 gives
	 * "age%20gt%2030". A null or empty list returns an immutable empty list.
	 */
	private List<String> getTransformedFilter(List<FilterStatement> filters) {
		// This immutable empty list is only ever returned, never added to, because a non-empty
		// input replaces it with a new ArrayList first.
		List<String> statements = Collections.emptyList();
		if (filters != null && !filters.isEmpty()) {
			statements = new ArrayList<String>(filters.size());
			for (FilterStatement filter : filters) {
				String filterValue = null;
				if (filter.getValue() != null) {
					if (filter.getValue() instanceof Date) {
						Date date = (Date) filter.getValue();
						filterValue = DateUtils.format(date);
					} else {
						filterValue = filter.getValue().toString();
					}
				}
				StringBuilder filterStatementBuilder = new StringBuilder();
				filterStatementBuilder
						.append(filter.getField())
						.append("%20")
						.append(filter.getOperator().getAlias())
						.append( filterValue == null ? "": "%20"
								+ filterValue );
				statements.add(filterStatementBuilder.toString());
			}
		}

		return statements;
	}

	/**
	 * Every failure, including JalvaliaException from handleError, is rethrown as UNEXPECTED_ERROR.
	 * On 204 an empty object of the destination type is returned.
	 */
	@Override
	public IClientObject addRelated(String relatedFieldName,
			String destObjectName, Map<String, Object> criteria)
			throws JalvaliaException {
		Map<String, Object> headers = null;
		IClientObject ico = null;
		String addUrl = null;
		try {
			// The destination type and its schema are loaded so the reply is parsed against the
			// destination's fields.
			ClientObjectType type = new ClientObjectType(destObjectName);
			type.getSchema();
			headers = buildHeaderMap(Session.getInstance().getAuthToken());

			addUrl = String.format(Session.getInstance().getAppUrl()
					+ Constants.addRelatedClientObject(), getName(),
					relatedFieldName, destObjectName);
			ServiceCall service = new ServiceCall(addUrl,
					"POST", getTransformedInput(criteria), headers,
					true);

			Map<String, Object> jsonResponse = service.executeRequest();

			if (jsonResponse != null) {
				int statusCode = Integer.valueOf(jsonResponse.get(
						"code").toString());
				String response = jsonResponse.get("response")
						.toString();

				// Both 200 and 204 count as success here; any other code goes to
				// Common.handleError, whose exception is then turned into UNEXPECTED_ERROR by the
				// catch below.
				if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
					Common.handleError(
							jsonResponse.get("code").toString(),
							response);
				}

				if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
					ico = new ClientObject(type);
				} else {
					ico = type.parseClientObject(String
							.valueOf(statusCode), mapper.readValue(response, typeMapStringObject));
				}

			} else {
				throw new JalvaliaException(EError.UNKNOWN_ERROR);
			}

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			throw new JalvaliaException(EError.UNEXPECTED_ERROR).add(
					"exception", e.getMessage());
		}
		return ico;
	}

	/**
	 * Sends the same request as downloadBinaryField, but reads the whole stream into memory on the
	 * calling thread and calls the listener directly. Any failure while reading is logged and
	 * reported to the listener as a null result instead of being thrown.
	 */
	@Override
	public void downloadBinaryFieldOnMain(Object objectId,
			Map<String, Object> filters, OnImageDownload listener,
			boolean bypassCache) throws JalvaliaException {
		if (listener == null) {
			throw new IllegalArgumentException(
					"Listener for file download cannot be null");
		}
		Map<String, Object> headers = buildHeaderMap(Session.getInstance()
				.getAuthToken());
		headers.put("Connection", "close");
		headers.put("Accept", "application/octet-stream");

		String url = String.format(Session.getInstance().getAppUrl()
				+ Constants.getClientObject(), name, String.valueOf(objectId));
		url = Utils.appendQueryParams(url, filters);
		ServiceCall service = new ServiceCall(url, "GET",
				null, headers, bypassCache);
		byte[] result = null;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream is = service.executeRequestForStream();
			if (is != null) {
				// The copy reads until end of stream, and the stream is closed afterwards; an
				// empty stream yields an empty array, not null.
				ByteStreams.copy(is, output);
				is.close();
				result = output.toByteArray();
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}
		listener.onDownloadResult(result);
		// The installed HTTP response cache is flushed only after a successful read, pushing its
		// buffered writes to the file system.
		if (result != null) {
			HttpResponseCache.getInstalled().flush();
		}
	}

	/**
	 * Loads the schema if needed and returns one field's metadata; an unknown name raises
	 * DATA_FORMAT_ERROR naming it rather than returning null.
	 */
	@Override
	public FieldMetadata getFieldMetadata(String fieldName)
			throws JalvaliaException {
		if (schema == null) {
			getSchema();
		}
		if (!schemaMap.containsKey(fieldName)) {
			throw new JalvaliaException(EError.DATA_FORMAT_ERROR)
					.add(fieldName);
		}
		return schemaMap.get(fieldName);
	}

	@Override
	public String getKeyField() {
		return keyField;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Reports every Operation constant, whatever the flags are set to.
	 */
	@Override
	public Operation[] getOperations() {
		return Operation.values();
	}

	@Override
	public boolean isEnableOfflineSync() {
		return isEnableOfflineSync;
	}

	@Override
	public boolean isEnableOptimisticLocking() {
		return isEnableOptimisticLocking;
	}

	@Override
	public boolean isIdentityObject() {
		return isIdentityObject;
	}

	/**
	 * This flag is read by create and filterUpdate to decide whether writes are queued locally
	 * when the network is unavailable.
	 */
	public void setEnableOfflineSync(boolean enableOfflineSync) {
		this.isEnableOfflineSync = enableOfflineSync;
	}

	public void setEnableOptimisticLocking(boolean enableOptimisticLocking) {
		this.isEnableOptimisticLocking = enableOptimisticLocking;
	}

	public void setIdentityObject(boolean isIdentityObject) {
		this.isIdentityObject = isIdentityObject;
	}
}
