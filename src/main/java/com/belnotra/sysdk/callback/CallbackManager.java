/*
 * One shared CallbackManager holds the game's four callbacks. instance and getInstance return the
 * same object, and each public field stays null until the game assigns it.
 */
package com.belnotra.sysdk.callback;

/**
 * Holds the game's callbacks.
 */
public class CallbackManager {
    public static final CallbackManager instance = new CallbackManager();

    public LoginCallback loginCallback;
    public PayCallback payCallback;
    public ExitGameCallback exitGameCallback;
    public SwitchAccountCallback switchAccountCallback;

    public static CallbackManager getInstance() {
        return instance;
    }
}
