/*
 * Stand-in for the game engine's activity (not rebuilt): an activity whose screen is one
 * FrameLayout, the engine's Android UI layer that the game's dialogs are added to. It loads the
 * stand-in of the engine's native side (stubs/native/engine.c), as the engine loads its own.
 */
package com.nvidia.devtech;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class NvEventQueueActivity extends Activity {
    private static NvEventQueueActivity instance;
    private FrameLayout androidUI;

    static {
        System.loadLibrary("engine");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        androidUI = new FrameLayout(this);
        setContentView(androidUI);
    }

    public static NvEventQueueActivity getInstance() {
        return instance;
    }

    public FrameLayout getAndroidUI() {
        return androidUI;
    }
}
