/*
 * Holds a request body as a map from names to values.
 */
package com.jalvalia.android;

import java.util.Map;

public interface IRequestBody {

    Map<String, Object> getRequestBody();
    void setRequestBody(Map<String, Object> requestBody);
}
