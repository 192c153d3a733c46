// Stand-in for the Facebook SDK (not served by any registry): only the members this app calls.
package com.facebook;

/** Why a Graph request failed: the HTTP status (-1 when no answer came) and a message. */
public final class FacebookRequestError {
    private final int mRequestStatusCode;
    private final String mErrorMessage;

    FacebookRequestError(int requestStatusCode, String errorMessage) {
        mRequestStatusCode = requestStatusCode;
        mErrorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return mRequestStatusCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + mRequestStatusCode + ", errorMessage: " + mErrorMessage + "}";
    }
}
