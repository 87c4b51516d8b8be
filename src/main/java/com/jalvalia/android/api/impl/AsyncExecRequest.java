/*
 * Runs one Request on a background thread: it copies the request's headers into a map, sends the
 * request through ServiceCall, and wraps the returned code and body in a Response. The Response is
 * stored by doInBackground and set again in onPostExecute, so getmResponse returns null until the
 * background work has finished.
 */
package com.jalvalia.android.api.impl;

import android.os.AsyncTask;

import com.jalvalia.android.Header;
import com.jalvalia.android.IResponse;
import com.jalvalia.android.impl.Request;
import com.jalvalia.android.impl.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncExecRequest extends AsyncTask<Request, Void, Response> {

    private Response mResponse;

    @Override
    public Response doInBackground(Request... arg) {
        // Only the first request is used; calling it with no arguments throws
        // ArrayIndexOutOfBoundsException.
        Request req = arg[0];

        Map<String, Object> headers = null;
        List<Header> header = req.getHeaders();
        headers = new HashMap<String, Object>();
        for (Header it : header) {
            headers.put(it.getName(), it.getValue());
        }

        // A request without a body sends null as the payload, and the cache-bypass flag is passed
        // through unchanged.
        Map<String, Object> reqResult = new ServiceCall(req.getUrl(), req.getMethodType().toString(), req.getRequestBody() == null ? null : req.getRequestBody().getRequestBody(), headers, req.isCacheBypassTrue()).executeRequest();
        mResponse = new Response();
        // The code must be integer text; a null result map throws NullPointerException.
        mResponse.setCode(Integer.parseInt(reqResult.get("code").toString()));
        mResponse.setResponse(reqResult.get("response"));
        return mResponse;
    }

    @Override
    public void onPostExecute(Response result) {
        super.onPostExecute(result);
        setmResponse(result);
    }

    /**
     * @return The Response
     */
    public IResponse getmResponse() {
        return mResponse;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * @param mResponse The Response
     */
    public void setmResponse(Response mResponse) {
        this.mResponse = mResponse;
    }

}
