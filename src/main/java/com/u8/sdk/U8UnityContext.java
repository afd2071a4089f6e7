/*
 * Runs the game inside Unity's activity and ties the SDK to its lifecycle. onCreate registers the
 * activity before anything reads it through U8SDK. onActivityResult offers each result to both
 * Facebook and Google, and onDestroy releases Google before the activity goes away.
 */
package com.u8.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.u8.sdk.utils.PhoneNotch;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvavik.facebook.FacebookGn;

import gsdk.zalvavik.google.GoogleGn;

/**
 * The game activity. It starts the SDK, reports the notch height that the launcher measured, and
 * hands every activity result to Facebook and Google.
 */
public class U8UnityContext extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the Facebook and Google setup, since other SDK code looks the activity
        // up through U8SDK.
        U8SDK.getInstance().setContext(this);
        // A launch intent without the Height extra reports 0.
        PhoneNotch.Callback(getIntent().getIntExtra("Height", 0));
        FacebookGn.getInstance().InitFacebook(getApplication());
        GoogleGn.getInstance().InitGoogle(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookGn.getInstance().onActivityResult(requestCode, resultCode, data);
        GoogleGn.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the activity is still alive.
        GoogleGn.getInstance().onDestroy();
        super.onDestroy();
    }
}
