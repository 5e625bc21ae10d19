/*
 * Stands in for the platform around AudioCacheService in tests. Callers start services through
 * app, then call deliver, await or settle; each of these drains Robolectric's queue of started
 * services and idles the main looper until nothing new is pending. close must come last: it
 * destroys the shared service and drops the receiver.
 */
package com.lordezo.kursi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android system's part for AudioCacheService under Robolectric: creates and starts it,
 * hands each service that is started to Robolectric (intents for AudioCacheService go to the one
 * instance), runs the main looper, and keeps the AudioCache broadcasts that arrive.
 */
class ServiceHost {
    /**
     * Prefixes that are joined with a short name to form the service's action, broadcast and extra
     * keys; ServiceRun strips BROADCAST and EXTRA off again by their length.
     */
    static final String ACTION = "com.lordezo.kursi.AudioCache.action.";
    static final String BROADCAST = "com.lordezo.kursi.AudioCache.broadcast.";
    static final String EXTRA = "com.lordezo.kursi.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers for services other than AudioCacheService, built by deliver; settle polls them
     * to learn whether each one has stopped itself.
     */
    final List<ServiceController<? extends Service>> started = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Start id of the last startCommand on the shared controller: the constructor uses 1 and
     * deliver pre-increments, so later starts get 2, 3 and so on.
     */
    private int startId = 1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost() {
        IntentFilter filter = new IntentFilter();

        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "CANCELLED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }

        // An intent matches only if the filter holds every category the intent carries, so listing
        // the default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The receiver is registered before this line, so broadcasts sent during onCreate or this
        // first START command already reach the list.
        controller = Robolectric.buildService(AudioCacheService.class, intent("START")).create().startCommand(0, startId);
        service = controller.get();
    }

    Intent intent(String action) {
        return new Intent(ACTION + action).setClass(app, AudioCacheService.class);
    }

    /**
     * Starts each service that was started, until none is left, running the main looper between.
     */
    void deliver() {
        Intent next;
        shadowOf(Looper.getMainLooper()).idle();

        // Each pass takes the oldest pending start, and a service started during the idle below is
        // taken by a later pass, so the loop ends only when the queue is empty.
        while (null != (next = shadowOf(app).getNextStartedService())) {
            try {
                // Needs an explicit component on the intent, as intent() sets with setClass.
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);

                if (AudioCacheService.class == type) {
                    controller.withIntent(next).startCommand(0, ++startId);
                } else {
                    // Every other start builds a fresh controller, always with start id 1.
                    started.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers until a broadcast of that name arrives, within 10 s, and takes it from broadcasts.
     */
    Intent await(String name) throws InterruptedException {
        // Wall-clock deadline: after each miss the assert fails once 10 000 ms have passed since
        // the call; otherwise the loop sleeps 10 ms and delivers again.
        long end = System.currentTimeMillis() + 10000;

        while (true) {
            deliver();

            for (Intent broadcast : broadcasts) {
                if ((BROADCAST + name).equals(broadcast.getAction())) {
                    // Removing inside the for-each works only because the method returns at once,
                    // before the iterator moves on.
                    broadcasts.remove(broadcast);
                    return broadcast;
                }
            }

            assertTrue("no " + name + " broadcast", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Delivers until every started service has stopped itself and 200 ms pass with no new broadcast.
     */
    void settle() throws InterruptedException {
        int seen = -1;
        long quietSince = System.currentTimeMillis();

        while (true) {
            deliver();
            boolean running = false;

            for (ServiceController<? extends Service> controller : started) {
                running |= !shadowOf(controller.get()).isStoppedBySelf();
            }

            // A running service or a changed broadcast count restarts the quiet clock; seen starts
            // at -1, so the first pass always counts as a change, even when the list is empty.
            if (running || seen != broadcasts.size()) {
                seen = broadcasts.size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= 200) {
                return;
            }

            Thread.sleep(10);
        }
    }

    /**
     * Only the AudioCacheService instance is destroyed; controllers in started are left as they
     * are.
     */
    void close() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
