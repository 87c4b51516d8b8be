/*
 * Describes a request as a URL, a list of fields, an expected response type, a body, a method,
 * headers and a cache-bypass flag, each with a getter and setter.
 */
package com.jalvalia.android;

import com.jalvalia.android.utils.EMethodType;
import com.jalvalia.android.utils.EResponseType;

import java.util.List;

public interface IRequest {

    String getUrl();
    List<String> getFields();
    EResponseType getResponseType();
    IRequestBody getRequestBody();
    EMethodType getMethodType();
    List<Header> getHeaders();
    /**
     * This getter reads the flag stored by setBypassCache.
     */
    boolean isCacheBypassTrue();

    void setUrl(String url);
    void setFields(List<String> fields);
    void setResponseType(EResponseType responseType);
    void setRequestBody(IRequestBody requestBody);
    void setMethodType(EMethodType methodType);
    void setHeaders(List<Header> headers);
    void setBypassCache(boolean bypassCache);

}
