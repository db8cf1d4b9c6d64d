/*
 * Exercises MainActivity together with a bound PlaybackService and the stub server, and also
 * checks StationStore rules directly. start() binds the service before building the activity, then
 * waits until the status leaves the connecting text, so every test begins with a connected
 * controller. Playback is checked on the service's own session player, while dialog steps go
 * through the latest dialog Robolectric recorded. Tests that write to the store themselves call
 * pause and resume so the screen reloads the list.
 */
package cloud.tellevel.radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenTest {
    private ServiceController<PlaybackService> svc;
    private ActivityController<MainActivity> ac;
    private MainActivity a;
    private StationStore store;
    private String base;

    @Before
    public void start() throws Exception {
        base = Host.stub();
        svc = Host.bindPlaybackService();
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
        store = new StationStore(a);
        String connecting = a.getString(R.string.status_connecting);
        // Until the controller connects, the status shows status_connecting. Waiting this out
        // means the list and the player are populated before any assertion runs.
        assertTrue(Host.runUntil(Duration.ofSeconds(10), () -> !text(R.id.statusText).equals(connecting)));
    }

    @After
    public void stop() {
        // The activity is taken through pause, stop and destroy before the service it is bound to
        // is destroyed.
        ac.pause().stop().destroy();
        svc.destroy();
    }

    @Test
    public void launchSeedsEightPresets() {
        List<Station> s = store.getStations();
        assertEquals(8, s.size());
        // After seeding, the LIDER_URL preset comes first in the stored list.
        assertEquals(StationStore.LIDER_URL, s.get(0).url);
        assertEquals(a.getString(R.string.station_count, 8), text(R.id.stationCount));
        assertEquals(View.GONE, a.findViewById(R.id.emptyStateCard).getVisibility());
        // The player's queue mirrors the eight stored stations.
        assertEquals(8, player().getMediaItemCount());
    }

    @Test
    public void addSheetValidatesAddsPlaysAndRejectsDuplicate() {
        String url = base + "/stream/berlin-beats", name = base.substring(7);
        Dialog sheet = addUrl(R.id.openAddButton, "ftp://example.com/x");
        TextInputLayout layout = sheet.findViewById(R.id.urlLayout);
        // An ftp URL is refused with error_bad_url on the layout, and the sheet stays open.
        assertEquals(a.getString(R.string.error_bad_url), layout.getError());
        assertTrue(sheet.isShowing());
        ((EditText) sheet.findViewById(R.id.urlInput)).setText(" " + url + " ");
        sheet.findViewById(R.id.addButton).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(name, store.find(url).name);
        assertEquals(a.getString(R.string.station_added, name), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(Duration.ofSeconds(5), () -> playing(url)));
        // Adding the same URL again shows error_duplicate and leaves nine stations: eight presets
        // plus the one added.
        addUrl(R.id.openAddButton, url);
        assertEquals(a.getString(R.string.error_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(9, store.getStations().size());
    }

    @Test
    public void addSheetTakesUrlFromClipboard() {
        String url = base + "/stream/radio-volna";
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // Opening the sheet pre-fills the input from a clipboard URL. The paste button repeats
        // this, and a clip with no link gives the clipboard_empty toast instead.
        cm.setPrimaryClip(ClipData.newPlainText("", url));
        a.findViewById(R.id.emptyAddButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText in = sheet.findViewById(R.id.urlInput);
        assertEquals(url, in.getText().toString());
        View paste = sheet.findViewById(R.id.pasteButton);
        in.setText("");
        paste.performClick();
        assertEquals(url, in.getText().toString());
        cm.setPrimaryClip(ClipData.newPlainText("", "no link here"));
        paste.performClick();
        assertEquals(a.getString(R.string.clipboard_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void catalogPickIsAddedAndPlays() {
        String url = base + "/stream/radio-volna";
        a.findViewById(R.id.catalogButton).performClick();
        // The catalog is started for a result. receiveResult feeds back RESULT_OK with the extras
        // the catalog returns, and the station is stored under the name from those extras.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CatalogActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(CatalogActivity.EXTRA_URL, url).putExtra(CatalogActivity.EXTRA_NAME, "Volna"));
        assertEquals("Volna", store.find(url).name);
        assertTrue(Host.runUntil(Duration.ofSeconds(5), () -> playing(url)));
    }

    @Test
    public void starAndMenuFlipFavourite() {
        // The star button and long-press menu item 1 flip the same favorite flag, and the star's
        // content description follows the current state.
        row(0).findViewById(R.id.favoriteButton).performClick();
        assertTrue(store.getStations().get(0).favorite);
        assertEquals(a.getString(R.string.cd_favorite_remove), starDescription());
        menu(0, 1);
        assertFalse(store.getStations().get(0).favorite);
        assertEquals(a.getString(R.string.cd_favorite_add), starDescription());
    }

    @Test
    public void renameSavesTrimmedNameAndIgnoresBlank() {
        // The name is stored trimmed, and the now-playing title updates to it. A blank rename
        // afterwards leaves the earlier name.
        rename(0, "  Volna  ");
        assertEquals("Volna", store.getStations().get(0).name);
        assertTrue(Host.runUntil(Duration.ofSeconds(2), () -> text(R.id.nowTitle).equals("Volna")));
        rename(0, "   ");
        assertEquals("Volna", store.getStations().get(0).name);
    }

    @Test
    public void deleteRemovesFromStoreAndQueue() {
        String gone = store.getStations().get(1).url;
        // Menu item 3 deletes only after the confirmation dialog. The queue then shrinks from 8 to
        // 7 items and no longer holds the removed URL.
        menu(1, 3);
        confirm();
        assertNull(store.find(gone));
        assertTrue(Host.runUntil(Duration.ofSeconds(2), () -> player().getMediaItemCount() == 7));
        for (int i = 0; i < 7; i++) assertNotEquals(gone, player().getMediaItemAt(i).mediaId);
        // The store is cut to one station and that station is deleted, which empties both store
        // and queue and shows the empty-state card.
        keep(store.getStations().get(0));
        menu(0, 3);
        confirm();
        assertTrue(store.getStations().isEmpty());
        assertTrue(Host.runUntil(Duration.ofSeconds(2), () -> player().getMediaItemCount() == 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyStateCard).getVisibility());
    }

    @Test
    public void shortcutIsPinnedAndItsIntentPlaysTheStation() {
        String url = base + "/stream/midnight-jazz";
        keep(new Station("Jazz", url));
        // Menu item 2 pins a shortcut, which Robolectric's ShortcutManager then lists among the
        // pinned shortcuts.
        menu(0, 2);
        assertEquals(a.getString(R.string.shortcut_added), ShadowToast.getTextOfLatestToast());
        List<android.content.pm.ShortcutInfo> pinned =
                a.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // Delivering the shortcut's intent to the running activity through newIntent starts that
        // station.
        ac.newIntent(pinned.get(0).getIntent());
        assertTrue(Host.runUntil(Duration.ofSeconds(5), () -> playing(url)));
        String volna = base + "/stream/radio-volna";
        store.add(new Station("Volna", volna));
        // Pause and resume make the list pick up the station written straight into the store, so
        // row 1 exists.
        ac.pause().resume();
        row(1).performClick();
        assertTrue(Host.runUntil(Duration.ofSeconds(5), () -> playing(volna)));
        // A cold start from the shortcut while the service still holds its queue.
        ac.pause().stop().destroy();
        // A new activity built from the shortcut intent has to play the shortcut's station even
        // though the service already holds a queue from the previous activity.
        ac = Robolectric.buildActivity(MainActivity.class, pinned.get(0).getIntent()).setup();
        a = ac.get();
        assertTrue(Host.runUntil(Duration.ofSeconds(5), () -> playing(url)));
    }

    @Test
    public void dragByHandleStoresNewOrder() {
        List<Station> before = store.getStations();
        RecyclerView list = a.findViewById(R.id.stationList);
        View r0 = row(0), handle = r0.findViewById(R.id.dragHandle);
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        list.getLocationInWindow(l);
        // The touch point is the handle's centre in the list's own coordinates: the handle's
        // window position minus the list's, plus half the handle's size.
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        // The drop point is 1.2 row spacings below the start, past the second row, so rows 0 and 1
        // swap.
        float to = y + (row(1).getTop() - r0.getTop()) * 1.2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A one-pixel move comes before the long move, so the drag is under way before the row
        // travels.
        touch(list, MotionEvent.ACTION_MOVE, x, y + 1);
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
        // One second of looper time lets the drop finish and the new order be written to the
        // store.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Station> after = store.getStations();
        assertEquals(before.get(1).url, after.get(0).url);
        assertEquals(before.get(0).url, after.get(1).url);
    }

    @Test
    public void volumeBarFollowsSystemAndSetsIt() {
        AudioManager am = a.getSystemService(AudioManager.class);
        SeekBar bar = a.findViewById(R.id.volumeBar);
        // Setting the stream volume alone does not update the screen. The VOLUME_CHANGED_ACTION
        // broadcast makes it read the level again, giving a progress of 7.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        a.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(getMainLooper()).idle();
        assertEquals(7, bar.getProgress());
        assertEquals(a.getString(R.string.volume_percent, 47), text(R.id.volumeLabel));
        // A DPAD_RIGHT key press moves the bar one step, and the new progress is written to the
        // music stream, raising it from 7 to 8.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sleepTimerCountsDownPausesAndCancels() {
        ListView items = sleepMenu();
        int[] res = {R.string.sleep_off, R.string.sleep_15, R.string.sleep_30, R.string.sleep_60,
                R.string.sleep_90};
        // The menu lists off, 15, 30, 60 and 90 in that order, so index 1 starts 15 minutes and
        // index 0 cancels.
        for (int i = 0; i < 5; i++) assertEquals(a.getString(res[i]), items.getItemAtPosition(i));
        items.performItemClick(null, 1, 1);
        assertEquals(a.getString(R.string.sleep_timer_left, "15:00"), text(R.id.sleepButton));
        sleepMenu().performItemClick(null, 0, 0);
        assertEquals(a.getString(R.string.sleep_timer_off), text(R.id.sleepButton));
        // Sixteen minutes of looper time after cancelling pass with no toast, so the cancelled
        // countdown does not fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertNull(ShadowToast.getTextOfLatestToast());
        String url = base + "/stream/radio-volna";
        keep(new Station("Volna", url));
        row(0).performClick();
        assertTrue(Host.runUntil(Duration.ofSeconds(5), () -> playing(url)));
        // The 15-minute timer is started again only once a station plays, so that its end has
        // playback to pause.
        sleepMenu().performItemClick(null, 1, 1);
        // Each tick is posted a second after the last one ran, so the last tick lands a little late.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(5));
        // When the countdown ends, it shows the sleep_finished toast, resets the button label and
        // clears playWhenReady.
        assertEquals(a.getString(R.string.sleep_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.sleep_timer_off), text(R.id.sleepButton));
        assertFalse(player().getPlayWhenReady());
    }

    // Rules the jobs rest on.

    @Test
    public void seedingKeepsStoredListAndAppendsLiderOnce() {
        // Sets up a store that already exists: the presets flag is set and one station is stored.
        // Seeding keeps that station and appends only LIDER_URL after it. Once that entry is
        // removed, seeding again does not bring it back.
        prefs().edit().clear().putBoolean("presets_seeded", true)
                .putString("stations", "[{\"name\":\"Old\",\"url\":\"http://old.example\"}]").commit();
        store.seedPresetsIfNeeded();
        List<Station> s = store.getStations();
        assertEquals(Arrays.asList("http://old.example", StationStore.LIDER_URL),
                Arrays.asList(s.get(0).url, s.get(1).url));
        store.remove(s.get(1));
        store.seedPresetsIfNeeded();
        assertEquals(1, store.getStations().size());
    }

    @Test
    public void storeRenameToggleAndAddIfMissing() {
        Station s = store.getStations().get(0);
        // A blank or a null rename is ignored, so the trimmed New survives both later calls.
        store.rename(s, " New ");
        store.rename(s, " ");
        store.rename(s, null);
        assertEquals("New", store.find(s.url).name);
        // The passed copy is already marked favorite, yet the stored entry, which was not
        // favorite, ends up favorite. The flip therefore works from the stored value, not from the
        // copy's flag.
        store.toggleFavorite(s.withFavorite(true));
        assertTrue(store.find(s.url).favorite);
        // addIfMissing matches on URL only, so a different name with an existing URL is refused. A
        // new URL raises the count from 8 to 9.
        assertFalse(store.addIfMissing(new Station("Other name", s.url)));
        assertTrue(store.addIfMissing(new Station("X", "http://x.example")));
        assertEquals(9, store.getStations().size());
    }

    @Test
    public void badUrlsAreRejected() {
        // Each case gets a layout error: empty text, no scheme, a scheme with no host, and an
        // unknown scheme. None of them is stored.
        for (String bad : new String[] {"", "example.com/live", "http://", "radio://x.example"}) {
            Dialog sheet = addUrl(R.id.openAddButton, bad);
            assertNotNull(bad, ((TextInputLayout) sheet.findViewById(R.id.urlLayout)).getError());
        }
        assertEquals(8, store.getStations().size());
    }

    @Test
    public void timerLabelRoundsUpToWholeSeconds() {
        // 59,001 ms rounds up to 60 whole seconds, which is shown as 1:00 rather than 0:59.
        a.updateSleepTimerLabel(59_001);
        assertEquals(a.getString(R.string.sleep_timer_left, "1:00"), text(R.id.sleepButton));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Player player() {
        // The player is read from the service's session, not through the activity's controller, so
        // assertions see the service's own state.
        return svc.get().onGetSession(null).getPlayer();
    }

    private boolean playing(String url) {
        Player p = player();
        // A station counts as playing only when playWhenReady is set and the current item's
        // mediaId equals that station's URL.
        return p.getPlayWhenReady() && p.getCurrentMediaItem() != null
                && url.equals(p.getCurrentMediaItem().mediaId);
    }

    private SharedPreferences prefs() {
        return a.getSharedPreferences("radio_prefs", Context.MODE_PRIVATE);
    }

    /** Replaces the store with one station and lets the screen show it. */
    private void keep(Station s) {
        store.save(Arrays.asList(s));
        // Pausing and resuming makes the activity reload the list from the store.
        ac.pause().resume();
    }

    private View row(int i) {
        // Idling 100 ms of looper time lets pending layout run before the view holder is looked
        // up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = a.findViewById(R.id.stationList);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private CharSequence starDescription() {
        return row(0).findViewById(R.id.favoriteButton).getContentDescription();
    }

    private void menu(int row, int item) {
        row(row).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(getMainLooper()).idle();
    }

    private void rename(int row, String name) {
        menu(row, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is the first child of the AlertDialog's custom frame.
        View custom = d.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) ((ViewGroup) custom).getChildAt(0)).setText(name);
        confirm();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Dialog addUrl(int button, String url) {
        a.findViewById(button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.urlInput)).setText(url);
        sheet.findViewById(R.id.addButton).performClick();
        return sheet;
    }

    private ListView sleepMenu() {
        a.findViewById(R.id.sleepButton).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime. After each event, 50 ms of looper
        // time lets the list's touch handling react before the next one.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
