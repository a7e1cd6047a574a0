/*
 * Plays the Android system under Robolectric, so the app's activities and services run to
 * completion inside one thread. The constructor resets statics that survive between tests, makes
 * AsyncTasks and media synchronous, and builds every service that is not an IntentService. settle
 * then drains the starts and stops that the app asked for. launch and the tests call settle after
 * each action, and service hands back a running instance. rows reads the screen's list as text.
 */
package com.dalnobex.baransongs.miido;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * A stand-in for the system, under Robolectric, for the start and the tests. It launches the
 * manifest's launcher activity and starts every service that the app starts or binds: each
 * IntentService request through Robolectric.buildIntentService, and one instance of each other
 * service, made at boot so that a bind finds its binder. It stops the services that the app stops
 * and runs AsyncTasks in line. Robolectric's MediaPlayer shadow is the device's player: every
 * source plays for half a second.
 */
final class SystemStandIn {
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Running non-IntentService controllers by class name; an entry is removed when the app stops
     * that service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The plain intents of the services that returned a binder; a start with an equal intent gets
     * no onStartCommand.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Counts up across all start commands, so each one gets the next id: 1, 2, 3 and so on.
     */
    private int startId;

    SystemStandIn() throws Exception {
        // Robolectric keeps the app's classes, and their statics, from one test to the next
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);

        // AsyncTask work runs on the calling thread at once, so its results are in place before
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source lasts 500 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Services come from the manifest, so a service added there is picked up without changes
        // here.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            if (!IntentService.class.isAssignableFrom(type)) {
                Intent intent = new Intent(app, type);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                services.put(info.name, controller);
                // onBind is called once, at boot, and its binder is registered so that later
                // bindService calls receive that same binder.
                IBinder binder = controller.get().onBind(intent);
                if (binder != null) {
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                    bindIntents.add(new Intent.FilterComparison(intent));
                }
            }
        }
    }

    ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume before the first settle.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Fails with a NullPointerException for a service that is an IntentService, or that has
        // been stopped and not started again.
        return (T) services.get(type.getName()).get();
    }

    /**
     * Runs the app until nothing is left to do: the main looper's due work, the services started
     * and the services stopped.
     */
    void settle() throws Exception {
        // Each round idles the main looper and then handles one start or one stop, because
        // starting a service can post more work or more starts. It returns only when the looper is
        // idle and both queues are empty.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            // Stops are read only when no start is pending, so every start is handled first and no
            // stop is read and then lost.
            Intent stopped = started == null ? shadowApp.getNextStoppedService() : null;
            if (started != null) {
                start(started);
            } else if (stopped != null) {
                // Removing the controller means the next start builds a new instance through
                // computeIfAbsent.
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            } else {
                return;
            }
        }
    }

    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            // Each IntentService request gets a new instance that handles the intent synchronously
            // and is destroyed at once.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
            // Reuses the boot instance when there is one, so a started service and a bound service
            // are the same object.
            services.computeIfAbsent(name, key -> Robolectric.buildService(type, intent).create())
                    .withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * The rows that the screen lists, each as the texts of its views.
     */
    static List<String> rows(Activity activity) {
        // Assumes the launched activity has a ListView with id tracks, and that every row is a
        // ViewGroup.
        ListView list = activity.findViewById(R.id.tracks);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < adapter.getCount(); position++) {
            ViewGroup row = (ViewGroup) adapter.getView(position, null, list);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < row.getChildCount(); i++) {
                View view = row.getChildAt(i);
                if (view instanceof TextView) {
                    // " | " goes before every TextView except child 0, so children [TextView
                    // "One", ImageView, TextView "First"] give "One | First".
                    text.append(i > 0 ? " | " : "").append(((TextView) view).getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
