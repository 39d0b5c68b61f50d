package com.EvteVex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app in Robolectric, as a device would: it binds the screens to one
 * AudioService, runs every service the app starts (intent services on their intent, the others on
 * one instance each), mounts the storage, tells the media player about the media, and lets time pass
 * on the main thread.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Holds one instance per non-intent service class, reused for every start, like a running
     * service.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    ServiceHost() {
        // Mounted storage lets the app write to the public directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every medium plays for ten seconds after a short preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        // Every bind to AudioService gets this binder, so all screens, recreated ones too, talk to
        // the one service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Records the local broadcasts of the given actions (category DEFAULT) in the returned list. */
    static List<Intent> record(Context context, String... actions) {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // A filter matches an intent only if it holds all of the intent's categories. DEFAULT is
        // added so broadcasts carrying it are recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /** Runs what is posted and started until nothing is left. */
    void pump() {
        // Each round idles the main looper, then runs one started service. The cap of 50 rounds
        // stops services that keep starting each other; whatever remains stays queued.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            run(intent);
        }
    }

    /** Lets the given time pass on the main thread, running what falls due. */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A new IntentService is built per intent and destroyed after handling it.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    running.put(type, service);
                }
                // Flags are always 0 and the start id is always 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
