/*
 * Implemented by YouLuSDK.login, which turns each outcome into one JSON message for the game.
 */
package com.zalvavik.youlu;

/**
 * Receives the outcome of one login: the user's id and token on success, empty strings and the
 * reason in msg otherwise.
 */
public interface LoginListener {
    void onRet(String uid, String token, boolean success, String msg);
}
