// Stand-in for the Facebook SDK's GraphResponse: opaque. Not the real SDK.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
