package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * A screen, used as a person would, with its services answering for real and the track lists'
 * media server on 127.0.0.1:8089. Each screen names the field it keeps its track info request in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<A extends MivorioActivity> {
    static final String FEED = "<rss><channel><item><title>Episode A</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:8089/audio/a.mp3\"/></item>"
            + "<item><title>Episode B</title><enclosure url=\"http://127.0.0.1:8089/audio/b.mp3\"/></item></channel></rss>";
    final Application app = RuntimeEnvironment.getApplication();
    final Class<A> screen;
    private final String infoItemField;
    ServiceHost host;
    LocalHttpServer server;
    ActivityController<A> controller;
    A activity;

    ScreenTest(Class<A> screen, String infoItemField) {
        this.screen = screen;
        this.infoItemField = infoItemField;
    }

    /** A field of the screen that the screens name differently, or keep private. */
    Object field(String name) throws Exception {
        Field field = screen.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    String webUrl() {
        return ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(2)).location;
    }

    void startServer() throws Exception {
        startServer(0);
    }

    /** The media server of the track lists; its audio files arrive in two halves, pauseMs apart. */
    void startServer(long pauseMs) throws Exception {
        server = new LocalHttpServer(8089).serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8), 0)
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Song Name</body></html>"
                        .getBytes(StandardCharsets.UTF_8), 0)
                .serve("/audio/", "audio/mpeg", new byte[20000], pauseMs);
    }

    void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost(app);
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.settle();
    }

    /**
     * Opens the screen anew while the player plays on, and hands it the player's connection only
     * once its list has loaded, as a slow system would.
     */
    void reopenConnectingLate() throws Exception {
        controller.pause().stop().destroy();
        host.settle();
        ComponentName player = new ComponentName(app, AudioService.class);
        shadowOf(app).declareComponentUnbindable(player);
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.settle();
        for (Field field : screen.getDeclaredFields()) {
            if (field.getType() == ServiceConnection.class && field.getName().startsWith("audio")) {
                ((ServiceConnection) field(field.getName())).onServiceConnected(player, player().onBind(new Intent()));
            }
        }
        host.settle();
    }

    @Test
    public void aFreshScreenLeavesTheTrackThatPlaysAlone() throws Exception {
        String tapped = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).location;
        list().getChildAt(1).performClick();
        host.settle();

        reopenConnectingLate();

        assertTrue(player().isPlaying());
        assertEquals(tapped, player().getCurrentItem().location);
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        open();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    AudioService player() {
        return host.controller(AudioService.class).get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    void context(int group, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    Intent sharedText() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    /**
     * Asks for a row's track info and waits until its dialog shows. Robolectric prepares a managed
     * dialog only when it creates it, so the info dialog of an earlier track is removed first.
     */
    void trackInfo(int index) throws Exception {
        activity.removeDialog(2);
        context(6, index);
        for (int i = 0; i < 100 && (field(infoItemField) != null || !(Boolean) field("showingTrackInfo")); i++) {
            Thread.sleep(20);
            host.settle();
        }
        host.settle();
    }

    String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
