/*
 * Holds the settings of one outgoing request (URL, method type, headers, requested fields, body,
 * expected response type and a cache-bypass flag) as mutable state behind IRequest. Callers fill
 * it through the setters, and readers take the values back through the getters. No setter checks
 * or copies its argument, and no field depends on another. Only getHeaders substitutes a value
 * when its field is unset; every other getter returns exactly what was last set.
 */
package com.jalvalia.android.impl;

import com.jalvalia.android.Header;
import com.jalvalia.android.IRequest;
import com.jalvalia.android.IRequestBody;
import com.jalvalia.android.utils.EMethodType;
import com.jalvalia.android.utils.EResponseType;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class Request.
 */
public class Request implements IRequest {
	
	    /** The headers. */
    private List<Header> headers;

	    /** The fields. */
    private List<String> fields;

	    /** The method type. */
    private EMethodType eMethodType;

	    /** The request body. */
    private IRequestBody requestBody;

	    /** The response type. */
    private EResponseType eResponseType;

	    /** The m url. */
    private String mUrl;
	    
	    
	    /**
	     * Starts as false, so the cache is bypassed only after setBypassCache(true).
	     */
	    private boolean bypassCache;

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#getHeaders()
	     */
	    @Override
	    public List<Header> getHeaders() {
        // With no headers set, or null set, each call returns a new empty list, so items a caller
        // adds to it are not kept by this request; after a non-null setHeaders, that same list is
        // returned.
        return headers == null ? new ArrayList<Header>() : headers;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#getFields()
	     */
	    @Override
	    public List<String> getFields() {
        // Returns null until setFields is called, unlike getHeaders.
        return fields;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#getMethodType()
	     */
	    @Override
	    public EMethodType getMethodType() {
        return eMethodType;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#getRequestBody()
	     */
	    @Override
	    public IRequestBody getRequestBody() {
        return requestBody;
	    }


	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#getResponseType()
	     */
	    @Override
	    public EResponseType getResponseType() {
        return eResponseType;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#getUrl()
	     */
	    @Override
	    public String getUrl() {
        // Returns null until setUrl is called; the string is kept as given, with no validation.
        return mUrl;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#isCacheBypassTrue()
	     */
	    @Override
	    public boolean isCacheBypassTrue() {
        return bypassCache;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#setBypassCache(boolean)
	     */
	    @Override
	    public void setBypassCache(boolean bypassCache) {
        this.bypassCache = bypassCache;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#setFields(java.util.List)
	     */
	    @Override
	    public void setFields(List<String> fields) {
        // Keeps the caller's list itself, so later changes the caller makes to it show through
        // getFields.
        this.fields = fields;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#setHeaders(java.util.List)
	     */
	    @Override
	    public void setHeaders(List<Header> headers) {
        // Setting null here makes getHeaders fall back to a new empty list again.
        this.headers = headers;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#setMethodType(com.jalvalia.android.utils.EMethodType)
	     */
	    @Override
	    public void setMethodType(EMethodType eMethodType) {
        this.eMethodType = eMethodType;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#setRequestBody(com.jalvalia.android.IRequestBody)
	     */
	    @Override
	    public void setRequestBody(IRequestBody requestBody) {
        this.requestBody = requestBody;
	    }


	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#setResponseType(com.jalvalia.android.utils.EResponseType)
	     */
	    @Override
	    public void setResponseType(EResponseType eResponseType) {
        this.eResponseType = eResponseType;
	    }

	    /*
	     * (non-Javadoc)
	     * 
	     * @see com.jalvalia.android.IRequest#setUrl(java.lang.String)
	     */
	    @Override
	    public void setUrl(String url) {
        this.mUrl = url;
	    }

}
