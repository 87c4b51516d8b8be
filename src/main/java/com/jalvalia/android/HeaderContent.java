/*
 * Builds a request header map from bit flags combined with OR. The token for the Authorization
 * header is taken from the first extra argument.
 */
package com.jalvalia.android;

import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.utils.EError;

import java.util.HashMap;
import java.util.Map;

public class HeaderContent {

    public static final int NO_MASK = 0x0001;
    public static final int MULTIPART_FORM_DATA = 0x0002;
    public static final int AUTHORISATION_TOKEN = 0x0004;
    public static final int APPLICATION_JSON = 0x0008;

    /**
     * The default combination adds a bearer token header and a JSON content type.
     */
    public static final int MASK_DEFAULT = AUTHORISATION_TOKEN | APPLICATION_JSON;
    public static Map<String, Object> getHeadersMap(int flags, String... args) throws JalvaliaException {
        Map<String, Object> headers = new HashMap<>();
        // Both MULTIPART_FORM_DATA and APPLICATION_JSON write Content-Type, so when both flags are
        // set the later JSON value replaces multipart.
        if ((flags & MULTIPART_FORM_DATA) == MULTIPART_FORM_DATA)
            headers.put("Content-Type", "multipart/form-data");
        // With this flag, args[0] must exist: calling with no args throws
        // ArrayIndexOutOfBoundsException, and a null token throws JalvaliaException.
        if ((flags & AUTHORISATION_TOKEN) == AUTHORISATION_TOKEN)
            if (args[0] == null) {
                throw new JalvaliaException(EError.INVALID_AUTH_TOKEN);
            } else
                headers.put("Authorization", "Bearer "+args[0]);
        if ((flags & APPLICATION_JSON) == APPLICATION_JSON)
            headers.put("Content-Type", "application/json");
        return headers;
    }
}
