/*
 * Pairs a response's integer code with its response object.
 */
package com.jalvalia.android;

public interface IResponse {

    int getCode();
    void setCode(int code);

    Object getResponse();
    void setResponse(Object response);
}
