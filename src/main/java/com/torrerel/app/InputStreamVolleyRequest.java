/*
 * Makes a Volley request whose result is the raw response body as bytes. The constructor turns
 * caching off and keeps the listener, the cookie string and the form parameters. While sending,
 * Volley asks getHeaders and getParams for them. parseNetworkResponse then wraps response.data off
 * the main thread, and deliverResponse hands those same bytes to the listener.
 */
package com.torrerel.app;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a file as bytes, sending the page's cookies, so a download reaches what the logged-in
 * page can reach.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    private final String mCookies;
    private final Map<String, String> mParams;

    public InputStreamVolleyRequest(int method, String mUrl, String cookies, Response.ErrorListener errorListener,
                                    Response.Listener<byte[]> listener, HashMap<String, String> params) {
        super(method, mUrl, errorListener);
        // With caching off, every download goes to the network rather than being answered from
        // Volley's response cache.
        setShouldCache(false);
        mListener = listener;
        mCookies = cookies;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // With no cookies, the request sends no Cookie header at all rather than an empty one.
        if (mCookies != null) {
            headers.put("Cookie", mCookies);
        }
        return headers;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
