/*
 * Tests playback through PlaybackService and MainActivity using streams from the stub server.
 * start() replaces the seeded presets with stations named S0, S1 and so on, one per given path,
 * with relative paths joined to the stub base. launch() then binds the service and builds the
 * activity. Checks run on the service's session player, on screen texts, and on separately built
 * MediaControllers. watch() records the uptimes of buffering and errors so retry delays can be
 * measured in looper time.
 */
package cloud.tellevel.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.RecyclerView;
import com.google.common.util.concurrent.ListenableFuture;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaybackTest {
    /**
     * These are the two track titles the radio-volna stream publishes, T1 first and T2 later.
     */
    static final String T1 = "Северный Хор — Песня о ветре", T2 = "The Stub Band — Silent Night Drive";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> urls = new ArrayList<>();
    ActivityController<MainActivity> ac;
    ServiceController<PlaybackService> sc;
    MainActivity a;

    /** Stores stand-in stations (seeding already done), then starts the app as its host does. */
    void start(String... paths) throws Exception {
        StationStore s = new StationStore(app);
        s.seedPresetsIfNeeded();
        List<Station> l = new ArrayList<>();
        for (String p : paths) {
            // URLs starting with http are used as given. Because l.size() is read before each add,
            // station S0 pairs with urls.get(0), S1 with urls.get(1), and so on.
            urls.add(p.startsWith("http") ? p : Host.stub() + p);
            // Genre Jazz and country DE make the now-playing meta line read Jazz • DE.
            l.add(new Station("S" + l.size(), urls.get(l.size()), false, "Jazz", "DE", "", ""));
        }
        s.save(l);
        launch();
    }

    void launch() {
        sc = Host.bindPlaybackService();
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
        assertTrue(until(5, () -> !is(R.string.status_connecting)));
    }

    @After public void end() {
        // end() runs after each test and is also called by tests themselves. sc is null when
        // nothing was launched or when a test has already torn things down.
        if (sc == null) return;
        ac.destroy();
        sc.destroy();
    }

    static boolean until(int s, BooleanSupplier c) { return Host.runUntil(Duration.ofSeconds(s), c); }
    /**
     * Unlike until, this only advances the looper's fake clock, with no real-time pacing.
     */
    static void fast(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }
    Player p() { return sc.get().onGetSession(null).getPlayer(); }
    String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    boolean is(int res) { return text(R.id.statusText).equals(a.getString(res)); }
    void click(int id) { a.findViewById(id).performClick(); }
    View row(int i) {
        return ((RecyclerView) a.findViewById(R.id.stationList)).findViewHolderForAdapterPosition(i).itemView;
    }
    String track() {
        return a.findViewById(R.id.nowTrack).getVisibility() == View.VISIBLE ? text(R.id.nowTrack) : "";
    }
    static boolean active(View v) throws Exception {
        // Reads the view's own declared boolean field named active through reflection.
        java.lang.reflect.Field f = v.getClass().getDeclaredField("active");
        f.setAccessible(true);
        return f.getBoolean(v);
    }
    /** Records uptime of each prepare (state leaving IDLE) and of each error. */
    static void watch(Player p, List<Long> prep, List<Long> err) {
        p.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // Each prepare moves the player from IDLE into STATE_BUFFERING, so one buffering
                // entry is recorded per attempt.
                if (s == Player.STATE_BUFFERING) prep.add(SystemClock.uptimeMillis());
            }
            @Override public void onPlayerError(PlaybackException e) { err.add(SystemClock.uptimeMillis()); }
        });
    }
    MediaController other(MediaController.Listener l) throws Exception {
        ListenableFuture<MediaController> f = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, PlaybackService.class))).setListener(l).buildAsync();
        assertTrue(until(5, f::isDone));
        return f.get();
    }

    @Test public void tappingRowPlaysItInStoredQueue() throws Exception {
        start("/stream/radio-volna", "/stream/berlin-beats", "/stream/midnight-jazz");
        row(1).performClick();
        // Up to 16 seconds are allowed because the stream has to connect and buffer in paced real
        // time.
        assertTrue(until(16, () -> is(R.string.status_playing)));
        Player p = p();
        assertTrue(p.isPlaying());
        assertEquals(1, p.getCurrentMediaItemIndex());
        assertEquals(3, p.getMediaItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(urls.get(i), p.getMediaItemAt(i).mediaId);
            // Only the playing row shows the indicator.
            assertEquals(i == 1, row(i).findViewById(R.id.stationIndicator).getVisibility() == View.VISIBLE);
        }
        assertEquals("S1", text(R.id.nowTitle));
        assertEquals("Jazz • DE", text(R.id.nowMeta));
        assertTrue(active(a.findViewById(R.id.nowEqualizer)));
    }

    @Test public void playButtonPausesResumesAndColdStartPlaysLast() throws Exception {
        start("/stream/radio-volna", "/stream/berlin-beats");
        row(1).performClick();
        assertTrue(until(16, () -> is(R.string.status_playing)));
        click(R.id.playButton);
        assertTrue(until(2, () -> is(R.string.status_paused) && !p().getPlayWhenReady()));
        click(R.id.playButton);
        assertTrue(until(2, () -> is(R.string.status_playing) && p().isPlaying()));
        end();
        // Tearing down and launching again is a cold start. Pressing play with nothing chosen
        // resumes the last played station, urls.get(1).
        launch();
        click(R.id.playButton);
        assertTrue(until(16, () -> is(R.string.status_playing) && p().isPlaying()));
        assertEquals(urls.get(1), p().getCurrentMediaItem().mediaId);
    }

    void skip(int id, int to) {
        click(id);
        // A skip is complete only when the player's index and the title line both show the target
        // station.
        assertTrue(until(3, () -> p().getCurrentMediaItemIndex() == to && text(R.id.nowTitle).equals("S" + to)));
    }

    @Test public void previousNextWrapAround() throws Exception {
        start("/stream/radio-volna", "/stream/berlin-beats", "/stream/midnight-jazz");
        row(2).performClick();
        assertTrue(a.findViewById(R.id.nextButton).isEnabled() && a.findViewById(R.id.prevButton).isEnabled());
        // From index 2 of 3, next wraps to 0, and previous from 0 wraps back to 2.
        skip(R.id.nextButton, 0);
        skip(R.id.prevButton, 2);
        skip(R.id.prevButton, 1);
        assertTrue(p().getPlayWhenReady());
    }

    @Test public void previousNextDisabledBelowTwoStations() throws Exception {
        start("/stream/radio-volna");
        assertFalse(a.findViewById(R.id.nextButton).isEnabled() || a.findViewById(R.id.prevButton).isEnabled());
    }

    @Test public void icyTitleShowsChangesAndClearsOnStationChange() throws Exception {
        start("/stream/radio-volna", "/stream/berlin-beats");
        row(0).performClick();
        assertTrue(until(10, () -> track().equals(T1)));
        assertTrue(until(25, () -> track().equals(T2)));
        click(R.id.nextButton);
        // The track line is hidden within a second of the station change, so track() returns
        // empty.
        assertTrue(until(1, () -> track().isEmpty()));
    }

    @Test public void ioErrorReconnectsWhenStandInReturns() throws Exception {
        start("/stream/radio-volna");
        row(0).performClick();
        assertTrue(until(16, () -> is(R.string.status_playing)));
        Host.stopStub();
        try {
            assertTrue(until(30, () -> is(R.string.status_reconnecting)));
        } finally {
            Host.startStub(Integer.parseInt(urls.get(0).replaceAll(".*:(\\d+)/.*", "$1")));
        }
        assertTrue(until(30, () -> is(R.string.status_playing) && p().isPlaying()));
    }

    @Test public void streamWithoutAudioShowsErrorAndIsNotRetried() throws Exception {
        // A JSON endpoint used as a stream has no audio and fails with code 3003, which lies
        // outside the retryable range.
        start("/json/stations/search");
        List<Long> prep = new ArrayList<>();
        watch(p(), prep, new ArrayList<>());
        row(0).performClick();
        assertTrue(until(10, () -> is(R.string.status_error)));
        assertEquals(3003, p().getPlayerError().errorCode);
        // A minute of looper time passes with a single prepare recorded, so no retry was
        // scheduled.
        fast(60);
        assertEquals(1, prep.size());
        assertTrue(is(R.string.status_error));
    }

    @Test public void sessionServesOtherControllersAndStopsOnTaskRemovedWhenIdle() throws Exception {
        start("/stream/radio-volna", "/stream/berlin-beats");
        row(1).performClick();
        MediaController c = other(new MediaController.Listener() {});
        assertEquals(urls.get(1), c.getCurrentMediaItem().mediaId);
        assertTrue(until(3, () -> shadowOf(sc.get()).getLastForegroundNotification() != null));
        // onTaskRemoved keeps the service while it is set to play, and stops it once playback is
        // paused.
        sc.get().onTaskRemoved(new Intent()); // while set to play: keeps going
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        c.pause();
        assertTrue(until(2, () -> is(R.string.status_paused) && !p().getPlayWhenReady()));
        sc.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        c.release();
        Player p = p();
        // After end(), the service's player is idle. Clearing sc makes the later @After call
        // return early.
        end(); // destroying the service releases its player
        sc = null;
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
    }

    @Test public void retryableIsIoRange() {
        // Only codes from 2000 to 2008 are retryable. So 2000, 2004 and 2008 are true, while 1999,
        // 2009 and 3003 are false.
        for (int c : new int[] {1999, 2000, 2004, 2008, 2009, 3003})
            assertEquals(c >= 2000 && c <= 2008, PlaybackService.isRetryable(new PlaybackException("", null, c)));
    }

    @Test public void retriesBackOffThenGiveUpPaused() throws Exception {
        int port;
        // The port is freed before use, so nothing listens there and every connection attempt
        // fails.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        start("http://127.0.0.1:" + port + "/stream/radio-volna");
        List<Long> prep = new ArrayList<>(), err = new ArrayList<>(), d = new ArrayList<>();
        watch(p(), prep, err);
        row(0).performClick();
        // Steps 100 ms of looper time with a short real sleep until nine errors arrive or 20000
        // steps pass. Each failure is thereby reported and the next retry fires in looper time.
        for (int i = 0; i < 20000 && err.size() < 9; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(0, 200_000);
        }
        // Two more minutes of looper time confirm that no tenth attempt follows.
        fast(120);
        assertEquals(9, err.size());
        assertEquals(9, prep.size());
        for (int i = 0; i < 8; i++) d.add(prep.get(i + 1) - err.get(i));
        // Delays from each error to the next prepare start at 2 s, double to 8 s, then go to 15 s
        // and stay at 30 s. After eight retries, play is switched off.
        assertEquals(Arrays.asList(2000L, 4000L, 8000L, 15000L, 30000L, 30000L, 30000L, 30000L), d);
        assertFalse(p().getPlayWhenReady());
    }

    @Test public void titlePublishingSkipsDuplicatesAndClearsOnTransition() throws Exception {
        start("/stream/radio-volna", "/stream/berlin-beats");
        List<String> ex = new ArrayList<>();
        MediaController c = other(new MediaController.Listener() {
            @Override public void onExtrasChanged(MediaController m, Bundle b) { ex.add(b.getString("track")); }
        });
        row(0).performClick();
        assertTrue(until(16, () -> is(R.string.status_playing)));
        row(0).performClick(); // restarts the stream: it sends T1 again
        // Four seconds with no condition let the restarted stream send T1 again.
        until(4, () -> false);
        click(R.id.nextButton);
        assertTrue(until(10, () -> ex.size() > 2));
        // The repeated T1 after the restart adds no entry. The station change publishes an empty
        // track, and then the next station's first title, T1, follows.
        assertEquals(Arrays.asList(T1, "", T1), ex);
        c.release();
    }
}
