/*
 * Stand-in for the outside sign-in SDK's holder of the token URL's response headers.
 */
package com.jalnoza.android.engage.net.async;

import org.apache.http.Header;

public class HttpResponseHeaders {
    private final Header[] headers;

    public HttpResponseHeaders(Header[] headers) {
        this.headers = headers;
    }

    public Header[] getHeaders() {
        return headers;
    }
}
