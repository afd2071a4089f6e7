// Stand-in for Unity's player activity: the Unity engine is not here, so the game's screen is a plain view.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows an empty View, whereas Unity's activity shows a UnityPlayer view.
        setContentView(new View(this));
    }
}
