package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which no registry serves. It keeps no session and
 * sends nothing: logged events and properties are dropped.
 */
public final class a {
    /** Starts the agent for the app: the listener hears at once that a session started. */
    public static void a(Context context, b listener) {
        listener.a();
    }

    /** Whether a session is active; the stand-in never has one. */
    public static boolean a() {
        return false;
    }

    /** Ends the session. */
    public static void b() {
    }

    /** Logs an event with its parameters. */
    public static void a(String eventId, Map<String, String> parameters) {
    }

    /** Adds a session property. */
    public static void a(String name, String value) {
    }
}
