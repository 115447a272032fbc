/*
 * The example game: the game's part and no more. It creates the channel adapter BelnotraDo (which
 * starts the SDK's init), asks it to log the player in, and forwards the two lifecycle calls the
 * adapter acts on. The game's values for the SDK are in example/AndroidManifest.xml.
 */
package com.belnotra.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mellerel.presenter.BelnotraDo;

/**
 * The adapter is held in a static so tests and later game calls reach it without the activity.
 * onDestroy clears it.
 */
public class GameActivity extends Activity {

    /** The adapter of the running game activity, for the game's later calls and for tests; null once destroyed. */
    public static BelnotraDo belnotraDo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty FrameLayout is the whole content; the SDK's screens come up as dialogs over it.
        setContentView(new FrameLayout(this));
        belnotraDo = new BelnotraDo(this);
        // The adapter reports the end of init only to its log, so the game asks for the login at
        // once. The SDK's dialogs stack: what init shows later (the privacy agreement on a first
        // run, the retry or close-service dialog) comes up over the login dialog.
        belnotraDo.login();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // belnotraDo is static and set to null in onDestroy, so a result arriving afterwards finds
        // null.
        if (belnotraDo != null) {
            belnotraDo.activity_RequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter before super.onDestroy and clears the static, so it no longer
        // points at a destroyed activity.
        if (belnotraDo != null) {
            belnotraDo.activity_destroy();
            belnotraDo = null;
        }
        super.onDestroy();
    }
}
