// Stand-in for the Facebook SDK's GraphResponse (not the real SDK): the outcome of a Graph
// request stand-in; getError() is null when it produced data.
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
