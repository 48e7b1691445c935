package com.mivorio.dev689882.app735469;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for the screens under Robolectric: the services they bind and start run
 * as one instance each, and every source the player opens plays for 30 s.
 */
final class ServiceHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        bindable(AudioService.class, null);
        bindable(AudioCacheService.class, "com.mivorio.dev689882.app735469.AudioCache.action.START");
    }

    /** Binds with action go to serviceClass; binds with no registered intent go to the player. */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        bound.add(serviceClass);
        Service service = controller(serviceClass).get();
        ComponentName name = new ComponentName(app, serviceClass);
        if (action == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), name, service.onBind(new Intent(action)));
        }
    }

    /**
     * The running instance of a service. One that stopped itself is destroyed and the next start
     * makes a new one, unless the screens hold it bound.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> ServiceController<S> controller(Class<S> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller != null && !bound.contains(serviceClass) && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (ServiceController<S>) controller;
    }

    /**
     * A service's or task's worker thread is running, not waiting for work. Downloads are left
     * out: a test that waits for one says so.
     */
    private static boolean workerBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                    && !name.equals("IntentService[FileDownloader]") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands each started intent to its service and runs the main thread until the services'
     * workers have gone quiet.
     */
    void settle() throws InterruptedException {
        int quiet = 0;
        int lastBroadcasts = -1;
        for (int i = 0; i < 200 && quiet < 4; i++) {
            boolean started = false;
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                    intent = shadowOf(app).getNextStartedService()) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> serviceClass =
                            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            int broadcasts = shadowOf(app).getBroadcastIntents().size();
            quiet = started || broadcasts != lastBroadcasts || workerBusy() ? 0 : quiet + 1;
            lastBroadcasts = broadcasts;
            Thread.sleep(25);
        }
    }
}
