/*
 * A hook with no arguments, kept in CallbackManager.switchAccountCallback.
 */
package com.belnotra.sysdk.callback;

public interface SwitchAccountCallback {
    void onSwitchAccount();
}
