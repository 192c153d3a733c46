// Stand-in for the Facebook SDK (not served by any registry): only the members this app calls.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
