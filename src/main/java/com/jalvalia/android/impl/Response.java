package com.jalvalia.android.impl;

import com.jalvalia.android.IResponse;

/**
 * The Class Response.
 */
public class Response implements IResponse {

    /** The response. */
    private Object response;

    /** The code. */
    private int code;

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvalia.android.IResponse#getCode()
     */
    @Override
    public int getCode() {
        // Returns 0 until setCode is called.
        return code;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvalia.android.IResponse#getResponse()
     */
    @Override
    public Object getResponse() {
        // Null until setResponse is called; callers cast it to the type they expect.
        return response;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvalia.android.IResponse#setCode(int)
     */
    @Override
    public void setCode(int code) {
        this.code = code;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvalia.android.IResponse#setResponse(java.lang.Object)
     */
    @Override
    public void setResponse(Object response) {
        this.response = response;
    }

}
