package com.jalvalia.android.api;

import com.jalvalia.android.FilterStatement;
import com.jalvalia.android.api.listeners.OnImageDownload;
import com.jalvalia.android.impl.FieldMetadata;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>IClientObjectType</code> is an interface to a Jalvalia Client Object definition type.
 * Each type provides its schema and the operations to list, search, create, update and remove its objects.
 */
public interface IClientObjectType {
    /**
     * The operations a type can allow; getOperations() lists them, and bulkUpload takes one as its
     * mode.
     */
    public enum Operation {CREATE, UPDATE, LIST, DELETE, UPSERT};

    public String getName();
    public boolean isEnableOfflineSync();
    public boolean isEnableOptimisticLocking();
    public boolean isIdentityObject();
    /**
     * Unlike the name and flag getters, schema lookups can throw JalvaliaException.
     */
    public List<FieldMetadata> getSchema() throws JalvaliaException;
    public FieldMetadata getFieldMetadata(String fieldName) throws JalvaliaException;
    public List<IClientObject> list(int page, int pageSize, List<String> fields) throws JalvaliaException;
    /**
     * Same as the three-argument list, plus a flag to bypass the HTTP cache.
     */
    public List<IClientObject> list(int page, int pageSize, List<String> fields, boolean bypassCache) throws JalvaliaException;
    public List<IClientObject> search(int page, int pageSize, Map<String, Object> filter, List<String> fields) throws JalvaliaException;
    public List<IClientObject> search(int page, int pageSize, Map<String, Object> filter, List<String> fields, boolean bypassCache) throws JalvaliaException;
    /**
     * The search overloads add parameters in a fixed order: sort fields and direction, then group
     * fields, then the bypassCache flag.
     */
    public List<IClientObject> search(int page, int pageSize, Map<String,Object> filter, List<String> fields,
            List<String> sort, String sortDirection) throws JalvaliaException;
    public List<IClientObject> search(int page, int pageSize, Map<String,Object> filter, List<String> fields,
            List<String> sort, String sortDirection, boolean bypassCache) throws JalvaliaException;
    public List<IClientObject> search(int page, int pageSize, Map<String,Object> filter, List<String> fields,
            List<String> sort, String sortDirection, List<String> groupFields) throws JalvaliaException;
    public List<IClientObject> search(int page, int pageSize, Map<String,Object> filter, List<String> fields,
            List<String> sort, String sortDirection, List<String> groupFields, boolean bypassCache) throws JalvaliaException;
    /**
     * Same as the map-based search, but the filter is given as a list of FilterStatement.
     */
    public List<IClientObject> searchWithFilterStatement(int page, int pageSize, List<FilterStatement> filter,
            List<String> fields, List<String> sort, String sortDirection, List<String> groupFields)
                throws JalvaliaException;

    public List<IClientObject> searchWithFilterStatement(int page, int pageSize, List<FilterStatement> filter,
            List<String> fields, List<String> sort, String sortDirection, List<String> groupFields, boolean bypassCache)
                throws JalvaliaException;

    /**
     * Objects near a point: latitude, longitude and a page size.
     */
    public List<IClientObject> searchByLocation(double latitude, double longitude, int size) throws JalvaliaException;

    public List<IClientObject> searchByLocation(double latitude, double longitude, int size, boolean bypassCache)
            throws JalvaliaException;

    public IClientObject create(Map<String, Object> data) throws JalvaliaException;
    
    /**
     * Updates the objects matching the filter with the given data.
     *
     * @param filter Map<String, Object>
     * @param data Map<String, Object>
     * @return True / False
     * @throws JalvaliaException
     */
    public boolean filterUpdate(Map<String,Object> filter, Map<String,Object> data) throws JalvaliaException;
    /**
     * Filter-based counterpart of IClientObject.remove(), matching objects the way filterUpdate
     * does.
     */
    public boolean remove(Map<String,Object> filter) throws JalvaliaException;
    public Integer getCount(Map<String, Object> filter) throws JalvaliaException;
    public IClientObject get(Object id) throws JalvaliaException;
    public IClientObject get(Object id, boolean bypassCache) throws JalvaliaException;
    /**
     * Requires a FileInputStream rather than any InputStream; the file format is passed as a string.
     */
    public Map<String,Object> bulkUpload(java.io.FileInputStream file, String fileFormat, Operation operation) throws JalvaliaException;
    public IClientObject addRelated(String relation, String identifier, Map<String, Object> data) throws JalvaliaException;
    
    /**
     * Gets the objects related to the given object through the given relation.
     * 
     * @param relation String
     * @param identifier String
     * @return List<IClientObject>
     * @throws JalvaliaException
     */
    public List<IClientObject> getRelatedObjects(String relation, String identifier) throws JalvaliaException;
    
    /**
     * In this overload page and pageSize come after fields, unlike the search methods.
     */
    public List<IClientObject> getRelatedObjects(String relation, String identifier, List<String> fields, int page,
            int pageSize) throws JalvaliaException;
    
    /**
     * Gets a page of the objects related to the given object through the given relationship.
     * 
     * @param relationship
     * @param identifier
     * @param page
     * @param pageSize
     * @param bypassCache
     * @param fields
     * @param filter
     * @param statement
     * @return List<IClientObject>
     */
    public List<IClientObject> getRelatedObjects(String relationship, String identifier, int page, int pageSize,
            boolean bypassCache, List<String> fields, Map<String, Object> filter, List<FilterStatement> statement)
            throws JalvaliaException;
    /**
     * The caller receives an open stream and should close it after reading.
     */
    public InputStream getInputStreamForBinaryField(Object id) throws JalvaliaException;
    /**
     * bypassCache sends the request with Cache-Control: no-cache, as in getSplashImage.
     */
    public InputStream getInputStreamForBinaryField(Object id, Map<String, Object> params, boolean bypassCache) throws JalvaliaException;
    
    /**
     * Downloads the remote binary image or file in the background.  Call {@link #downloadBinaryFieldOnMain(Object, Map, OnImageDownload, boolean)} 
     * to push operation to the main thread instead.
     * @param id
     * @param listener
     * @throws JalvaliaException
     */
    public void downloadBinaryField(Object id, final OnImageDownload listener) throws JalvaliaException;
    /**
     * Runs in the background like the two-argument form; use downloadBinaryFieldOnMain to deliver
     * on the main thread.
     */
    public void downloadBinaryField(Object id, Map<String, Object> params, final OnImageDownload listener, boolean bypassCache) throws JalvaliaException;
    public void downloadBinaryFieldOnMain(Object id, Map<String, Object> params, final OnImageDownload listener, boolean bypassCache) throws JalvaliaException;
    
    public Operation[] getOperations();
    
    /*INTERNAL METHODS*/
    public Map<Integer, String> updateFailedOfflineRecords(Map<Integer, IClientObject> results);
    /**
     * Failed offline records share integer keys across these methods, so keys from
     * getFailedOfflineRecords can be passed to removeOfflineRecords.
     */
    Map<Integer, IClientObject> getFailedOfflineRecords() throws Exception;
    Map<Integer, String> removeOfflineRecords(Set<Integer> keys) throws Exception;
	String getKeyField();
}
