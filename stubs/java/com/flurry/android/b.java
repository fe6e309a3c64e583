package com.flurry.android;

/** Stand-in for the Flurry agent's listener: called when a session starts. */
public interface b {
    void a();
}
