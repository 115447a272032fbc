/*
 * The pay outcome for the game: success alone, or failure with a message.
 */
package com.belnotra.sysdk.callback;

public interface PayCallback {
    void onPaySuccess();

    void onPayFail(String message);
}
