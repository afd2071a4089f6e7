/*
 * Called once per request, on PostUtil's worker thread rather than the main thread.
 */
package com.u8.sdk.utils;

/**
 * Receives the body of a POST's answer, or null when the POST failed.
 */
public interface PostUtilsListener {
    void onRet(String retsultJSon);
}
