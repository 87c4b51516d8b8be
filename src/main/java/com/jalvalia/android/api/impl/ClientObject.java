/*
 * Represents one record of a client object type as a map of field values plus its key, type and
 * ETag, and sends deletes, updates and poll lookups for that record to the server. Each network
 * method builds a Bearer header through Common.buildHeaderMap and formats a URL from the session's
 * app URL and the type name. It then runs a ServiceCall and hands unexpected statuses to
 * ResultMaps.handleError. remove and update take the server path unless a known context reports no
 * network on a type with offline sync on; in that case they queue the change through
 * Utils.writeObjectToStorage instead. The object can also be passed between components as a
 * Parcelable.
 */
package com.jalvalia.android.api.impl;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IClientObject;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.IPoll;
import com.jalvalia.android.utils.Constants;
import com.jalvalia.android.utils.EError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jalvalia.android.utils.StringUtils;

/**
 * Implementation of {@link IClientObject}
 */
public class ClientObject extends Common implements
        IClientObject {
	private static final String TAG = ClientObject.class.getSimpleName();

    /**
     * Key value of this record. It is null until read from a Parcel or taken from the type's key
     * field in the data map, and remove and update throw while it is null.
     */
    private Object id;

    /**
     * Rebuilds objects through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<ClientObject> CREATOR = new Parcelable.Creator<ClientObject>() {
        public ClientObject createFromParcel(Parcel in) {
            return new ClientObject(in);
        }

        public ClientObject[] newArray(int size) {
            return new ClientObject[size];
        }
    };

    /**
     * Field values keyed by field name. The two-argument constructor keeps the caller's map
     * itself, so later changes to that map show through getData.
     */
    private Map<String, Object> data;
    private ClientObjectType type;
    /**
     * Entity tag that update sends as If-Match when the type has optimistic locking on and the tag
     * is non-empty.
     */
    private String ETag;


    /**
     * Unmarshall an object from a parcelable.
     *
     * @param in The parcel containing the object's data
     */
    public ClientObject(Parcel in) {
        // Read order must match writeToParcel exactly: id, data map, type, then ETag. A change to
        // one side needs the same change on the other.
        id = in.readValue(ClientObject.class.getClassLoader());
        data = new HashMap<>();
        in.readMap(data, ClientObject.class.getClassLoader());
        type = in.readParcelable(ClientObject.class.getClassLoader());
        ETag = in.readString();
    }

    /**
     * @param type The ClientObjectType to which this object pertains {@link ClientObjectType}
     */
    public ClientObject(ClientObjectType type) {
        this.type = type;
        data = new HashMap<>();

    }
    /**
     * @param type The ClientObjectType to which this object pertains {@link ClientObjectType}
     * @param data The data to load for the fields of this client object
     */
    public ClientObject(ClientObjectType type, Map<String, Object> data) {
        // data must be non-null because containsKey is called on it. When the map lacks the type's
        // key field the id stays null, so remove throws MISSING_FIELD and update throws
        // MISSING_REQUIRED_FIELD.
        this(type);
        this.data = data;
        if (data.containsKey(type.getKeyField())) {
            this.id = data.get(type.getKeyField());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeMap(data);
        // With flags 0 the type is written in full through its own writeToParcel.
        dest.writeParcelable(type, 0);
        dest.writeString(ETag);

    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String getETag() {
        return ETag;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public IClientObjectType getType() {
        return type;
    }

    @Override
    public void setETag(String etag) {
        this.ETag = etag;
    }
    @Override
    public boolean remove() throws JalvaliaException {
        // Headers are built before the id check, so a null auth token fails with
        // INVALID_AUTH_TOKEN even when the id is also missing.
        final Map<String, Object> headers = buildHeaderMap(Session.getInstance().getAuthToken());
        if (id == null) throw new JalvaliaException(EError.MISSING_FIELD)
                .add("id");
        Context context = ((Session) Session.getInstance()).getApplicationContext();
        // Goes to the server when there is no application context, when the network is reported
        // available, or when the type has offline sync off. Only a known context with no network
        // on an offline-sync type takes the local branch.
        if (context == null || Utils.isNetworkAvailable(context) || (!getType().isEnableOfflineSync())) {

            // The delete pattern receives two string arguments, the type name and then the id as
            // text; for example, id 42 is passed as "42".
            final String url = String.format(Session.getInstance().getAppUrl()
                            + Constants.getDeleteClientObject(), type.getName(), String.valueOf(id));
            Map<String, Object> resultMap = new ServiceCall(url, "DELETE", null, headers, false).executeRequest();
            if (resultMap == null) throw new JalvaliaException(EError.UNKNOWN_ERROR);
            final int httpCode = ResultMaps.statusCode(resultMap, "code");
            final String res = resultMap.get("response").toString();
            // remove returns true on every path that does not throw, whether the delete was sent
            // or queued locally.
            if (httpCode != HttpURLConnection.HTTP_OK) ResultMaps.handleError(resultMap, "code", res);
            return true;
        } else {
            // Offline delete stores the current data with the object's id, and still returns
            // true.
            Utils.writeObjectToStorage(data, (ClientObjectType) getType(), IClientObjectType.Operation.DELETE, String.valueOf(id));
            Log.e(TAG, Common.OFFLINE_ERROR_MESSAGE);
            return true;
        }
    }

    @Override
    public boolean update(Map<String, Object> clientObject) throws JalvaliaException {
        // Checks run before any network or storage work: first a null or empty change map, then a
        // missing id.
        if (clientObject == null || clientObject.isEmpty()) throw new JalvaliaException(EError.MISSING_FIELD).add("ClientObject");
        if (this.id == null) throw new JalvaliaException(EError.buildError(EError.MISSING_REQUIRED_FIELD, "KEY", type.getName()));
        Context context = ((Session) Session.getInstance()).getApplicationContext();
        if (context ==null || Utils.isNetworkAvailable(context) || (!getType().isEnableOfflineSync())) {
            // Validation runs only on the server path. The offline branch stores clientObject as
            // given, keyed by the id's toString.
            type.validateInputs(clientObject, IClientObjectType.Operation.UPDATE);
            final Map<String, Object> headers = buildHeaderMap(Session.getInstance().getAuthToken());
            headers.put("Content-Type", APPLICATION_JSON);
            if (getType().isEnableOptimisticLocking()){
                if (!StringUtils.isEmpty(getETag()))
                    headers.put("If-Match", getETag());
            }
            final String url = String.format(Session.getInstance().getAppUrl() + Constants.getUpdateClientObject(), type.getName(), String.valueOf(id));

            // The body is the type's transformed form of the change map, not this object's data,
            // and this.data is not updated afterwards.
            Map<String, Object> resultMap = new ServiceCall(url, "POST", type.getTransformedInput(clientObject), headers, false).executeRequest();
            if (resultMap == null) throw new JalvaliaException(EError.UNKNOWN_ERROR);
            final int httpCode = ResultMaps.statusCode(resultMap, "code");
            final String res = resultMap.get("response").toString();
            if (httpCode != HttpURLConnection.HTTP_OK) ResultMaps.handleError(resultMap, "code", res);
            return true;
        } else {
            //store locally
            Utils.writeObjectToStorage(clientObject, type, IClientObjectType.Operation.UPDATE, this.id.toString());
            Log.e(TAG, Common.OFFLINE_ERROR_MESSAGE);
            return true;
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public List<IPoll> getPolls() throws JalvaliaException {

        final Map<String, Object> headers = buildHeaderMap(Session.getInstance().getAuthToken());
        // buildHeaderMap already throws on a null token, so this check guards only the map's own
        // Authorization entry.
        if (headers.isEmpty() ||
                !headers.containsKey("Authorization") ||
                headers.get("Authorization") == null)
            throw new JalvaliaException(EError.MISSING_FIELD).add("Authorization Token");

        final HashMap<String, Object> params = new HashMap<>();
        params.put("object", getType().getName());
        // object_id is added only when there is an id and its text is non-empty. Otherwise polls
        // for the whole object type are requested.
        if (getId() != null && !StringUtils.isEmpty(getId().toString())) params.put("object_id", getId());
        params.put("user", true);



        // Utils.appendQueryParams adds object, the optional object_id and user=true to the poll
        // URL.
        final String url = Utils.appendQueryParams(Session.getInstance().getAppUrl() + Constants.getPollUrl(), params);
        Map<String, Object> resultMap = new ServiceCall(url, "GET", null, headers, true).executeRequest();
        if (resultMap == null) throw new JalvaliaException(EError.UNKNOWN_ERROR);
        final int httpCode = ResultMaps.statusCode(resultMap, "code");
        String res = resultMap.get("response").toString();
        // Both 204 and 404 mean no polls and give an empty list. Any other non-200 status goes to
        // ResultMaps.handleError before the body is parsed.
        if (httpCode != HttpURLConnection.HTTP_NO_CONTENT && httpCode != HttpURLConnection.HTTP_NOT_FOUND) {
            if (httpCode != HttpURLConnection.HTTP_OK) ResultMaps.handleError(resultMap, "code", res);
            List<Map<String, Object>> openPolls;
            List<Map<String, Object>> respondedPolls;
            try {
                // The body is read as a map of lists. For example, {"open":[a,b],"responded":[c]}
                // yields polls a, b, c in that order, with the responded flag false, false, true.
                final Map<String, Object> resp = mapper.readValue(res, typeMapListStringObject);
                if (resp == null) throw new JalvaliaException(EError.UNKNOWN_ERROR);
                openPolls = (List<Map<String, Object>>) resp.get("open");
                respondedPolls = (List<Map<String, Object>>) resp.get("responded");
                List<IPoll> polls = new ArrayList<>();
                if (openPolls != null && (!openPolls.isEmpty())) {
                    for (Map<String, Object> openPoll : openPolls) {
                        polls.add(new Poll(openPoll, false));
                    }
                }
                if (respondedPolls != null && !respondedPolls.isEmpty()) {
                    for (Map<String, Object> respondedPoll : respondedPolls) {
                        polls.add(new Poll(respondedPoll, true));
                    }
                }
                return polls;

            } catch (Exception e) {
                // Any failure while parsing or building polls, including the null-response check
                // above, is rethrown as UNKNOWN_ERROR carrying the response code and the cause's
                // message.
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                throw new JalvaliaException(EError.UNKNOWN_ERROR).add("code", resultMap.get("code").toString())
                        .add("exception", e.getMessage());
            }
            // no GET poll found
        } else {
            return Collections.emptyList();
        }
    }

}
