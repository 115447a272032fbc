/*
 * A hook with no arguments, kept in CallbackManager.exitGameCallback.
 */
package com.belnotra.sysdk.callback;

public interface ExitGameCallback {
    void onExitGame();
}
