/*
 * Gives Robolectric tests the system's service plumbing. The constructor creates the audio and
 * cache services once and registers their binders for binding. runUntil keeps pulling
 * started-service intents off the shadow application and delivers each one to a running instance
 * or a new one. It parcels each intent first, and it treats an intent service as finished only
 * when it has called stopSelf with the last start id it was given.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services in Robolectric as the system would: the audio and cache services are
 * created once and bound by every screen that binds them, and each started service gets its
 * intent (parcelled) on the instance that runs, the intent services on their worker threads.
 * Every media source plays as a one-minute track; external storage is mounted.
 */
final class AppServices {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Controllers keyed by service class name. Bound services stay here for the whole test, and
     * intent services are swapped when they finish.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last given to each service, which done compares with the id passed to stopSelf.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * One counter across all services, so every start gets a unique id, rising from 1.
     */
    private int startId;

    AppServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any media source reports a 60000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = (AudioService) bindable(AudioService.class, AudioService.START);
        cache = (AudioCacheService) bindable(AudioCacheService.class, "com.mivorio.dev137436.app344417.AudioCache.action.START");
        // A screen that binds with another intent (its PLAY request) reaches the audio service too
        shadowOf(app).setComponentNameAndServiceForBindService(null, audio.onBind(null));
    }

    private Service bindable(Class<? extends Service> type, String action) {
        // Created but never started. Only binding reaches this instance until a start intent for
        // it arrives.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        Intent intent = new Intent(action, null, app, type);
        // Only a bind with an intent equal to this one gets this binder. Other intents fall back
        // to the default set in the constructor.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** Delivers the started services' intents until none is left and every worker is done. */
    void run() {
        runUntil(null);
    }

    /** Delivers the started services' intents until done says so (null: until all is quiet). */
    void runUntil(BooleanSupplier done) {
        // Ten seconds in all, after which a service that keeps working fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        for (int quiet = 0; ; ) {
            // Runs posted main-thread work and pending broadcasts first, since they may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                quiet = 0;
                start(intent);
                continue;
            }
            // When done is null, five idle rounds in a row, each about 20 ms apart, are needed. A
            // worker that just finished may still start another service. A new intent resets the
            // count.
            if (done != null ? done.getAsBoolean() : !busy() && ++quiet >= 5) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the services are still at work");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A parcel round trip gives the service a copy, as a device would, and an extra that can't
        // be parcelled fails here.
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // A service with no instance yet, or an intent service that has stopped itself, gets a
        // fresh instance. The old one is destroyed first.
        if (controller == null || done(name)) {
            if (controller != null) {
                controller.destroy();
            }
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        lastStartId.put(name, ++startId);
        // Uses the id just stored, so done matches a stopSelf(startId) for this intent.
        controller.withIntent(intent).startCommand(0, startId);
    }

    /** An intent service is done once it has stopped itself for the last intent it was given. */
    private boolean done(String name) {
        Service service = running.get(name).get();
        // A service that stopped itself for an earlier id is not done while a later start is
        // outstanding.
        return service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                && shadowOf(service).getStopSelfId() == lastStartId.get(name);
    }

    private boolean busy() {
        for (String name : running.keySet()) {
            // Only intent services can make the loop wait. Services that are merely bound never
            // count as busy.
            if (running.get(name).get() instanceof IntentService && !done(name)) {
                return true;
            }
        }
        return false;
    }
}
