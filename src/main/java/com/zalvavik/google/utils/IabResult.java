/*
 * An immutable pair of a billing response code and a message. The constructor appends the code to
 * the message, and success means exactly code 0.
 */
package com.zalvavik.google.utils;

/**
 * The outcome of one billing operation: the Play Store's response code (negative for the helper's
 * own errors) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Example: new IabResult(-1005, "User canceled.") gives the message "User canceled.
        // (response: -1005)".
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
