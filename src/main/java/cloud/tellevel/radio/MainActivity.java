/*
 * Runs the radio player's main screen. It lists saved stations and lets the user add, rename,
 * reorder, favorite, delete and pin them, and it drives playback through a media controller bound
 * to the playback service. Each station becomes one queue item whose mediaId is its URL, so the
 * URL is the key that ties list rows, queue entries, shortcuts and the saved last URL together.
 * The controller connects asynchronously: until it arrives, play requests only save the last URL
 * and set pendingAutoplay, and the connect callback then builds or replays the queue. User actions
 * and player callbacks end in updateUi, which redraws the now-playing card, status and buttons
 * from controller state, while a main-thread handler counts down the sleep timer.
 */
package cloud.tellevel.radio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cloud.tellevel.radio.ui.EqualizerView;
import cloud.tellevel.radio.ui.MonogramView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    /**
     * Intent extra holding a station URL; written into pinned shortcuts and read by
     * handleShortcutIntent at creation and by onNewIntent afterwards.
     */
    static final String EXTRA_STATION_URL = "station_url";
    /**
     * Private preferences file and key storing the last URL played or reached by the player;
     * lastUrl feeds it back as the start item when the queue is rebuilt.
     */
    private static final String PREFS = "radio_prefs";
    private static final String KEY_LAST_URL = "last_url";

    private MonogramView nowMonogram;
    private TextView nowTitle;
    private TextView nowTrack;
    private TextView nowMeta;
    private EqualizerView nowEqualizer;
    private TextView statusText;
    private TextView volumeLabel;
    private TextView emptyHint;
    private MaterialCardView emptyStateCard;
    private TextView stationCount;
    private MaterialButton sleepButton;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private SeekBar volumeBar;
    private StationAdapter adapter;
    private StationStore store;
    private ItemTouchHelper touchHelper;
    private AudioManager audioManager;
    private BottomSheetDialog addSheet;

    /**
     * Kept so onDestroy can release the pending connection even when the controller never arrived.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Stays null until the connect future completes successfully; every playback path checks it
     * and falls back to setting pendingAutoplay.
     */
    private MediaController controller;
    /**
     * Records that playback was requested before the controller existed; the connect callback
     * reads it to decide whether the rebuilt queue starts playing.
     */
    private boolean pendingAutoplay;
    /**
     * Track text from the session extras, normalized so empty text is stored as null; cleared on
     * every media item transition.
     */
    private String currentTrack;
    /**
     * True only after a player error that PlaybackService does not treat as retryable; cleared by
     * any new play, skip or toggle and when the player leaves STATE_IDLE.
     */
    private boolean hasError;
    /**
     * Lets onStop unregister only after onStart has registered, since unregistering an unknown
     * receiver throws.
     */
    private boolean volumeReceiverRegistered;

    /**
     * Bound to the main looper so the ticker can touch views and the controller directly.
     */
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());
    /**
     * Deadline on the elapsedRealtime clock, which ignores wall-clock changes; 0 means no timer is
     * running.
     */
    private long sleepEndAt;
    /**
     * Each tick recomputes the time left from the deadline instead of counting ticks, so late
     * ticks do not drift. At or past zero it resets, pauses only if playback is requested, and
     * stops reposting; otherwise it relabels and reposts one second later. Example: 15 minutes
     * started, first tick about 899,000 ms left, label 14:59.
     */
    private final Runnable sleepTicker = new Runnable() {
        @Override
        public void run() {
            long remaining = sleepEndAt - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                sleepEndAt = 0;
                updateSleepTimerLabel(0);
                if (controller != null && controller.getPlayWhenReady()) {
                    controller.pause();
                }
                Toast.makeText(MainActivity.this, R.string.sleep_finished,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            updateSleepTimerLabel(remaining);
            sleepHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The callback ignores the result; the launcher is used only to show the system permission
     * prompt.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> {});

    /**
     * Handles a station picked in the catalog: needs RESULT_OK, data and a non-empty URL, and
     * derives a name from the URL when none was sent. The new Station is never a favorite and
     * carries the catalog's genre, country, favicon and source id.
     */
    private final ActivityResultLauncher<Intent> catalogLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                Intent data = result.getData();
                String url = data.getStringExtra(CatalogActivity.EXTRA_URL);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                String name = data.getStringExtra(CatalogActivity.EXTRA_NAME);
                if (TextUtils.isEmpty(name)) {
                    name = StationStore.nameFromUrl(url);
                }
                Station picked = new Station(name, url, false,
                        data.getStringExtra(CatalogActivity.EXTRA_GENRE),
                        data.getStringExtra(CatalogActivity.EXTRA_COUNTRY),
                        data.getStringExtra(CatalogActivity.EXTRA_FAVICON),
                        data.getStringExtra(CatalogActivity.EXTRA_SOURCE_ID));
                // The snackbar below appears only when this reports a new entry; picking an
                // already saved URL still plays it.
                boolean added = store.addIfMissing(picked);
                refreshStationList();
                // Plays the stored instance when one exists, so a station saved earlier keeps its
                // stored name and fields instead of the catalog copy.
                Station station = store.find(url);
                playStation(station != null ? station : picked);
                if (added) {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.station_added, name), Snackbar.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The store must exist before seeding and before the adapter's first submit below.
        store = new StationStore(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        nowMonogram = findViewById(R.id.nowMonogram);
        nowTitle = findViewById(R.id.nowTitle);
        nowTrack = findViewById(R.id.nowTrack);
        nowMeta = findViewById(R.id.nowMeta);
        nowEqualizer = findViewById(R.id.nowEqualizer);
        statusText = findViewById(R.id.statusText);
        volumeLabel = findViewById(R.id.volumeLabel);
        emptyHint = findViewById(R.id.emptyHint);
        emptyStateCard = findViewById(R.id.emptyStateCard);
        stationCount = findViewById(R.id.stationCount);
        playButton = findViewById(R.id.playButton);
        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        sleepButton = findViewById(R.id.sleepButton);
        volumeBar = findViewById(R.id.volumeBar);
        RecyclerView stationList = findViewById(R.id.stationList);

        // Seeded before the first refresh so the initial list already includes any presets.
        store.seedPresetsIfNeeded();
        adapter = new StationAdapter(new StationAdapter.Listener() {
            @Override
            public void onStationClick(Station station) {
                playStation(station);
            }

            @Override
            public void onStationLongClick(Station station) {
                showStationActions(station);
            }

            @Override
            public void onFavoriteClick(Station station) {
                store.toggleFavorite(station);
                refreshStationList();
            }

            @Override
            public void onDragStart(RecyclerView.ViewHolder holder) {
                // touchHelper is created only in setupDragAndDrop, after the adapter, so drag
                // requests are ignored until then.
                if (touchHelper != null) {
                    touchHelper.startDrag(holder);
                }
            }
        });
        stationList.setLayoutManager(new LinearLayoutManager(this));
        stationList.setAdapter(adapter);
        refreshStationList();
        setupDragAndDrop(stationList);
        // Must run before connectController, because the connect callback reads the
        // pendingAutoplay flag and last URL this sets.
        handleShortcutIntent(getIntent());

        findViewById(R.id.catalogButton).setOnClickListener(v -> openCatalog());
        findViewById(R.id.emptyCatalogButton).setOnClickListener(v -> openCatalog());
        findViewById(R.id.openAddButton).setOnClickListener(v -> openAddSheet());
        findViewById(R.id.emptyAddButton).setOnClickListener(v -> openAddSheet());

        playButton.setOnClickListener(v -> togglePlay());
        prevButton.setOnClickListener(v -> skip(false));
        nextButton.setOnClickListener(v -> skip(true));

        setupVolumeBar();
        sleepButton.setOnClickListener(v -> showSleepTimerDialog());
        // Shows the "off" label until a timer is started.
        updateSleepTimerLabel(0);

        requestNotificationPermission();
        // Connects last so every view used by the connect callback and updateUi is already bound.
        connectController();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the store each time the screen returns to the foreground, so the list matches
        // the store's current contents.
        refreshStationList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent);
        String stationUrl = intent.getStringExtra(EXTRA_STATION_URL);
        if (stationUrl == null) {
            return;
        }
        // Saved even when the controller is missing, because the connect callback plays lastUrl
        // when pendingAutoplay is set.
        saveLastUrl(stationUrl);
        if (controller != null) {
            // A fresh Station is enough: playStation matches the queue by URL and rebuilds from
            // the store when no item matches.
            playStation(new Station(StationStore.nameFromUrl(stationUrl), stationUrl));
        } else {
            pendingAutoplay = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the system volume-change broadcast so the seek bar follows hardware key
        // presses.
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        ContextCompat.registerReceiver(this, volumeReceiver, filter,
                ContextCompat.RECEIVER_EXPORTED);
        volumeReceiverRegistered = true;
        // Syncs at once because volume changes made while stopped were not received.
        syncVolumeFromSystem();
    }

    @Override
    protected void onStop() {
        if (volumeReceiverRegistered) {
            // Paired with the registration in onStart, so the receiver is only active while the
            // screen is visible.
            unregisterReceiver(volumeReceiver);
            volumeReceiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker first so it cannot run against a released controller.
        cancelSleepTimer();
        if (addSheet != null) {
            addSheet.dismiss();
            addSheet = null;
        }
        if (controller != null) {
            // The listener is removed before release so no callback reaches this destroyed
            // activity.
            controller.removeListener(playerListener);
            controller.release();
            controller = null;
        }
        if (controllerFuture != null) {
            // Also covers a connection still in progress, which controller alone cannot reach.
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
        super.onDestroy();
    }

    private void openCatalog() {
        catalogLauncher.launch(new Intent(this, CatalogActivity.class));
    }

    private void openAddSheet() {
        // Builds a new sheet on every call; addSheet holds only the most recent one so onDestroy
        // can dismiss it.
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.sheet_add_station, null);
        dialog.setContentView(view);
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // Transparent window background so only the sheet layout's own shape shows, with
                // the screen behind dimmed to 0.62.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.62f);
            }
        });
        dialog.setOnDismissListener(d -> {
            // Clears the field only if it still points at this dialog, so dismissing an older
            // sheet does not forget a newer one.
            if (addSheet == dialog) {
                addSheet = null;
            }
        });

        TextInputLayout urlLayout = view.findViewById(R.id.urlLayout);
        EditText urlInput = view.findViewById(R.id.urlInput);
        MaterialButton addButton = view.findViewById(R.id.addButton);
        MaterialButton pasteButton = view.findViewById(R.id.pasteButton);

        // Prefills from the clipboard only when it holds an http or https URL, since
        // readClipboardUrl returns null otherwise.
        if (urlInput.getText() == null || urlInput.getText().length() == 0) {
            String clipboard = readClipboardUrl();
            if (clipboard != null) {
                urlInput.setText(clipboard);
                urlInput.setSelection(clipboard.length());
            }
        }

        addButton.setOnClickListener(v -> addStationFromSheet(dialog, urlLayout, urlInput));
        pasteButton.setOnClickListener(v -> {
            String clip = readClipboardUrl();
            if (clip == null) {
                Toast.makeText(this, R.string.clipboard_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            urlInput.setText(clip);
            urlInput.setSelection(clip.length());
        });
        // The keyboard's Done action submits exactly like the add button.
        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addStationFromSheet(dialog, urlLayout, urlInput);
                return true;
            }
            return false;
        });

        addSheet = dialog;
        dialog.show();
    }

    private void addStationFromSheet(BottomSheetDialog dialog, TextInputLayout urlLayout,
            EditText input) {
        // Validates the trimmed text; an invalid URL only sets the field error and keeps the sheet
        // open.
        String url = input.getText().toString().trim();
        if (!isPlayableUrl(url)) {
            urlLayout.setError(getString(R.string.error_bad_url));
            return;
        }
        urlLayout.setError(null);
        // A duplicate is not added again: the sheet closes and the saved station plays instead.
        if (store.contains(url)) {
            Toast.makeText(this, R.string.error_duplicate, Toast.LENGTH_SHORT).show();
            Station existing = store.find(url);
            dialog.dismiss();
            playStation(existing != null ? existing : new Station(StationStore.nameFromUrl(url), url));
            return;
        }
        Station station = new Station(StationStore.nameFromUrl(url), url);
        // Must be stored before playStation: the URL is not yet in the queue, so playStation
        // rebuilds it from the store, and without this the new station would be missing and
        // playback would start at index 0.
        store.add(station);
        input.setText("");
        dialog.dismiss();
        refreshStationList();
        playStation(station);
        Toast.makeText(this, getString(R.string.station_added, station.name),
                Toast.LENGTH_SHORT).show();
    }

    @Nullable
    private String readClipboardUrl() {
        // Looks only at the first clip item, coerced to text and trimmed, and returns it only if
        // it is a playable URL.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData data = clipboard.getPrimaryClip();
        if (data == null || data.getItemCount() == 0) {
            return null;
        }
        CharSequence clip = data.getItemAt(0).coerceToText(this);
        if (clip == null) {
            return null;
        }
        String text = clip.toString().trim();
        return isPlayableUrl(text) ? text : null;
    }

    private void refreshStationList() {
        // Does nothing before the adapter exists.
        if (adapter == null) {
            return;
        }
        // Submitted first because the empty-state and count updates read the adapter's item count.
        adapter.submit(store.getStations());
        updateEmptyHint();
        updateStationCount();
    }

    private void updateStationCount() {
        int count = adapter.getItemCount();
        stationCount.setText(getString(R.string.station_count, count));
        stationCount.setContentDescription(getString(R.string.cd_station_count, count));
    }

    private void updateTrack(@Nullable String text) {
        // Empty text becomes null so "" and null count as the same track and do not trigger a
        // redraw.
        if (TextUtils.isEmpty(text)) {
            text = null;
        }
        if (Objects.equals(text, currentTrack)) {
            return;
        }
        currentTrack = text;
        updateUi();
    }

    protected void connectController() {
        SessionToken token =
                new SessionToken(this, new ComponentName(this, PlaybackService.class));
        // Track text arrives through session extras rather than player callbacks, so this listener
        // routes extras changes into updateTrack.
        controllerFuture = new MediaController.Builder(this, token)
                .setListener(new MediaController.Listener() {
                    @Override
                    public void onExtrasChanged(MediaController mediaController, Bundle extras) {
                        updateTrack(extras.getString(PlaybackService.EXTRA_TRACK));
                    }
                })
                .buildAsync();
        // Runs on the main executor so the controller and views are touched on the UI thread; on
        // failure the status shows an error and controller stays null.
        controllerFuture.addListener(() -> {
            try {
                controller = controllerFuture.get();
            } catch (Exception e) {
                statusText.setText(R.string.status_service_error);
                return;
            }
            controller.addListener(playerListener);
            // Reads the extras already present at connect time, since onExtrasChanged reports only
            // later changes.
            updateTrack(controller.getSessionExtras().getString(PlaybackService.EXTRA_TRACK));
            // Only an empty service queue is rebuilt. Reconnecting to a service that is already
            // playing keeps its queue and position, unless playback was asked for meanwhile (such
            // as from a shortcut): then the last URL plays.
            String last = lastUrl();
            if (controller.getMediaItemCount() == 0) {
                // The last URL becomes the start item. If it is absent from the store, or null,
                // the queue starts at index 0, and it plays only when pendingAutoplay was set.
                applyPlaylist(last, pendingAutoplay);
            } else if (pendingAutoplay && last != null) {
                playStation(new Station(StationStore.nameFromUrl(last), last));
            }
            updateUi();
        }, ContextCompat.getMainExecutor(this));
    }

    private void setupVolumeBar() {
        // The max is at least 1 so the percentage division below can never divide by zero.
        volumeBar.setMax(Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int max = Math.max(1, seekBar.getMax());
                // Example: max 15 and progress 7 give round(46.67) = 47 percent.
                volumeLabel.setText(getString(R.string.volume_percent, Math.round(progress * 100f / max)));
                if (fromUser) {
                    // Only user drags write the system volume, with flags 0; programmatic
                    // setProgress calls from the receiver have fromUser false, so they cannot echo
                    // back.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        syncVolumeFromSystem();
    }

    private void syncVolumeFromSystem() {
        // Reads the current system volume and pushes it into the seek bar.
        int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(max);
        volumeBar.setProgress(current);
        // The label is also set here because setProgress with an unchanged value does not call
        // onProgressChanged.
        volumeLabel.setText(getString(R.string.volume_percent, Math.round(current * 100f / max)));
    }

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncVolumeFromSystem();
        }
    };

    private void requestNotificationPermission() {
        // The runtime notification permission exists only from Android 13, and the prompt is shown
        // only while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void playStation(Station station) {
        // Saved before the controller check so the deferred path in the connect callback plays
        // this URL.
        saveLastUrl(station.url);
        hasError = false;
        if (controller == null) {
            pendingAutoplay = true;
            return;
        }
        int index = -1;
        // Linear search by mediaId, which toMediaItem sets to the station URL.
        for (int i = 0; i < controller.getMediaItemCount(); i++) {
            if (station.url.equals(controller.getMediaItemAt(i).mediaId)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            // Jumps to the matching item at position 0 and prepares, since the player may be idle
            // after an error.
            controller.seekTo(index, 0);
            controller.prepare();
            controller.play();
        } else {
            // Not in the queue: rebuilds it from the store with this URL as the start item and
            // starts playing.
            applyPlaylist(station.url, true);
        }
        updateUi();
    }

    private void togglePlay() {
        if (controller == null) {
            pendingAutoplay = true;
            return;
        }
        // Uses playWhenReady rather than the actual state, so a buffering or reconnecting stream
        // still counts as playing and is paused.
        if (controller.getPlayWhenReady()) {
            controller.pause();
        } else {
            if (controller.getMediaItemCount() == 0) {
                // An empty queue is rebuilt from the last URL; applyPlaylist redraws, so this
                // returns early.
                applyPlaylist(lastUrl(), true);
                return;
            }
            hasError = false;
            // An idle player, such as after an error, must be prepared before play has any effect.
            if (controller.getPlaybackState() == Player.STATE_IDLE) {
                controller.prepare();
            }
            controller.play();
        }
        updateUi();
    }

    private void skip(boolean next) {
        // With no controller or an empty queue there is nothing to move to.
        if (controller == null || controller.getMediaItemCount() == 0) {
            return;
        }
        hasError = false;
        if (next) {
            // Because applyPlaylist sets REPEAT_MODE_ALL, next on the last item wraps to the first
            // and previous on the first wraps to the last.
            controller.seekToNextMediaItem();
        } else {
            controller.seekToPreviousMediaItem();
        }
        controller.prepare();
        controller.play();
        updateUi();
    }

    private void applyPlaylist(@Nullable String selectedUrl, boolean autoplay) {
        if (controller == null) {
            // Without a controller only the autoplay wish is recorded for the connect callback.
            pendingAutoplay = autoplay;
            return;
        }
        List<Station> stations = store.getStations();
        if (stations.isEmpty()) {
            // An empty store leaves an empty queue rather than keeping stale items.
            controller.clearMediaItems();
            updateUi();
            return;
        }
        List<MediaItem> items = new ArrayList<>();
        int start = 0;
        // Builds one item per station in store order; start is the index of selectedUrl, and if
        // that URL appears twice the later index wins. Example: stations A, B, C with B selected
        // give start 1.
        for (int i = 0; i < stations.size(); i++) {
            Station station = stations.get(i);
            items.add(toMediaItem(station));
            if (selectedUrl != null && selectedUrl.equals(station.url)) {
                start = i;
            }
        }
        // Captured before setMediaItems so a rebuild during playback keeps playing even when
        // autoplay is false.
        boolean wasPlaying = controller.getPlayWhenReady();
        controller.setMediaItems(items, start, 0);
        controller.setRepeatMode(Player.REPEAT_MODE_ALL);
        if (autoplay || wasPlaying) {
            controller.prepare();
            controller.play();
        }
        updateUi();
    }

    private void showStationActions(Station station) {
        new AlertDialog.Builder(this)
                .setTitle(station.name)
                .setItems(new CharSequence[] {
                        getString(R.string.rename),
                        getString(station.favorite
                                ? R.string.action_unfavorite : R.string.action_favorite),
                        getString(R.string.action_shortcut),
                        getString(R.string.delete)
                }, (dialog, which) -> {
                    // Indexes follow the item array above: 0 rename, 1 favorite toggle, 2
                    // shortcut, and any other index deletes.
                    if (which == 0) {
                        showRenameDialog(station);
                    } else if (which == 1) {
                        store.toggleFavorite(station);
                        refreshStationList();
                    } else if (which == 2) {
                        addShortcut(station);
                    } else {
                        confirmDelete(station);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void addShortcut(Station station) {
        // Pinned shortcuts need Android 8.0 or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(this, R.string.shortcut_unsupported, Toast.LENGTH_SHORT).show();
            return;
        }
        // The URL travels in the extra; the data URI and shortcut id both come from the URL's
        // hash, so pinning the same URL again reuses the same id.
        Intent openIntent = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("radio://station/" + Math.abs(station.url.hashCode())))
                .putExtra(EXTRA_STATION_URL, station.url);

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(
                this, "station-" + Math.abs(station.url.hashCode()))
                .setShortLabel(station.name)
                .setLongLabel(station.name)
                .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(openIntent)
                .build();
        try {
            // A false result or a runtime exception both show the unsupported message instead of
            // failing.
            boolean requested = ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
            Toast.makeText(this, requested ? R.string.shortcut_added : R.string.shortcut_unsupported,
                    Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.shortcut_unsupported, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleShortcutIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String stationUrl = intent.getStringExtra(EXTRA_STATION_URL);
        // At a cold start the controller is not connected yet, so the URL is saved and playback is
        // deferred to the connect callback.
        if (stationUrl != null) {
            saveLastUrl(stationUrl);
            pendingAutoplay = true;
        }
    }

    private void setupDragAndDrop(RecyclerView stationList) {
        // Vertical drags only, with swipe directions 0, so onSwiped is never called and rows
        // cannot be swiped away.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press drag is off; drags start only through the adapter's onDragStart
                // callback.
                return false;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder source,
                    @NonNull RecyclerView.ViewHolder target) {
                int from = source.getBindingAdapterPosition();
                int to = target.getBindingAdapterPosition();
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                    return false;
                }
                // onMove fires once per row crossed. Example: dragging row 3 up to row 1 calls
                // move(3, 2) then move(2, 1), each mirrored in the queue.
                adapter.move(from, to);
                // The queue mirrors the store order, so next/previous follow the new order.
                if (controller != null) {
                    controller.moveMediaItem(from, to);
                }
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // The new order is saved once when the drop ends, not on every intermediate move.
                store.save(adapter.snapshot());
            }
        });
        touchHelper.attachToRecyclerView(stationList);
    }

    private void showRenameDialog(Station station) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(station.name);
        input.setSelection(input.getText().length());
        // 20 dp horizontal and 10 dp vertical padding converted to pixels; at density 2.75 that is
        // 55 px and 27 px.
        int padding = Math.round(getResources().getDisplayMetrics().density * 20);
        input.setPadding(padding, padding / 2, padding, padding / 2);
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_title)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) ->
                        renameStation(station, input.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void renameStation(Station station, String newName) {
        // A blank name is ignored; the name is checked trimmed but passed to the store as typed.
        if (TextUtils.isEmpty(newName.trim())) {
            return;
        }
        // Captured before the store changes so a rebuild keeps the previous play state.
        boolean wasPlaying = controller != null && controller.getPlayWhenReady();
        store.rename(station, newName);
        refreshStationList();
        // Only the current station needs a rebuild, so its queue item title shows the new name
        // while it stays selected.
        if (station.url.equals(currentUrl())) {
            applyPlaylist(station.url, wasPlaying);
        }
    }

    private void showSleepTimerDialog() {
        // Parallel to items below: the dialog index picks the minute count, and 0 means turn the
        // timer off.
        int[] minutes = {0, 15, 30, 60, 90};
        CharSequence[] items = {
                getString(R.string.sleep_off),
                getString(R.string.sleep_15),
                getString(R.string.sleep_30),
                getString(R.string.sleep_60),
                getString(R.string.sleep_90)
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.sleep_timer)
                .setItems(items, (dialog, which) -> startSleepTimer(minutes[which]))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void startSleepTimer(int minutes) {
        // Cancels first so there is only ever one pending ticker.
        cancelSleepTimer();
        if (minutes <= 0) {
            updateSleepTimerLabel(0);
            return;
        }
        // The long multiplier keeps the math in long. Example: 90 minutes is 5,400,000 ms, shown
        // at once as 90:00 with the first tick one second later.
        long ms = minutes * 60_000L;
        sleepEndAt = SystemClock.elapsedRealtime() + ms;
        updateSleepTimerLabel(ms);
        sleepHandler.postDelayed(sleepTicker, 1000);
    }

    private void cancelSleepTimer() {
        sleepHandler.removeCallbacks(sleepTicker);
        sleepEndAt = 0;
    }

    void updateSleepTimerLabel(long remainingMs) {
        if (remainingMs <= 0) {
            sleepButton.setText(R.string.sleep_timer_off);
            return;
        }
        // Rounds up to whole seconds so the label never shows 0:00 while time remains. Example:
        // 59,001 ms becomes 60 s, shown as 1:00, and 1 ms shows 0:01.
        long total = (remainingMs + 999) / 1000;
        long m = total / 60;
        long s = total % 60;
        sleepButton.setText(getString(R.string.sleep_timer_left,
                String.format(Locale.getDefault(), "%d:%02d", m, s)));
    }

    private void confirmDelete(Station station) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_title)
                .setMessage(getString(R.string.delete_message, station.name))
                .setPositiveButton(R.string.delete,
                        (dialog, which) -> deleteStation(station))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteStation(Station station) {
        // Play state and current URL are captured before removal, while the deleted item is still
        // in the queue.
        boolean wasPlaying = controller != null && controller.getPlayWhenReady();
        String playing = currentUrl();
        store.remove(station);
        refreshStationList();
        // With no controller only the list changes; the queue is rebuilt later from the store.
        if (controller == null) {
            return;
        }
        if (store.getStations().isEmpty()) {
            controller.clearMediaItems();
            updateUi();
            return;
        }
        // Deleting the current station, or having none, restarts the queue at the first station;
        // otherwise the current one stays selected. Example: playing C in A, B, C, deleting A
        // rebuilds B, C starting at index 1.
        String next = (playing == null || playing.equals(station.url)) ? null : playing;
        applyPlaylist(next, wasPlaying);
    }

    private void updateUi() {
        if (controller == null) {
            // Before connecting, the screen shows a connecting status and a play button.
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setContentDescription(getString(R.string.play));
            statusText.setText(R.string.status_connecting);
            nowEqualizer.setActive(false);
            return;
        }
        MediaItem item = controller.getCurrentMediaItem();
        if (item != null) {
            CharSequence title = item.mediaMetadata.title;
            // Falls back to the mediaId, the URL, when the item has no title.
            String label = TextUtils.isEmpty(title) ? item.mediaId : title.toString();
            nowTitle.setText(label);
            nowMonogram.setSeed(item.mediaId);
            nowMonogram.setLabel(label);
            updateNowMeta(item.mediaId);
        } else {
            nowTitle.setText(R.string.no_station);
            nowMonogram.setSeed("radio");
            nowMonogram.setLabel(getString(R.string.no_station));
            nowMeta.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(currentTrack)) {
            nowTrack.setVisibility(View.GONE);
        } else {
            nowTrack.setVisibility(View.VISIBLE);
            nowTrack.setText(currentTrack);
        }
        // Highlights the list row whose URL matches the current item, or none.
        adapter.setSelectedUrl(item != null ? item.mediaId : null);

        boolean playing = controller.getPlayWhenReady();
        boolean buffering = controller.getPlaybackState() == Player.STATE_BUFFERING;
        nowEqualizer.setActive(playing && !hasError);
        playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        playButton.setContentDescription(getString(playing ? R.string.pause : R.string.play));
        // Status order: a non-retryable error first, then reconnecting when playback is wanted but
        // the player is idle with an item, then buffering or playing, then ready when idle and
        // paused, and paused otherwise.
        if (hasError) {
            statusText.setText(R.string.status_error);
        } else if (playing && controller.getPlaybackState() == Player.STATE_IDLE
                && controller.getCurrentMediaItem() != null) {
            statusText.setText(R.string.status_reconnecting);
        } else if (playing) {
            statusText.setText(buffering ? R.string.status_buffering : R.string.status_playing);
        } else if (controller.getPlaybackState() == Player.STATE_IDLE) {
            statusText.setText(R.string.status_ready);
        } else {
            statusText.setText(R.string.status_paused);
        }

        // Skipping is disabled with one item or none.
        boolean canSkip = controller.getMediaItemCount() > 1;
        prevButton.setEnabled(canSkip);
        nextButton.setEnabled(canSkip);
    }

    private void updateNowMeta(@NonNull String url) {
        // Genre and country come from the stored station, so a URL missing from the store hides
        // the line.
        Station station = store.find(url);
        if (station == null) {
            nowMeta.setVisibility(View.GONE);
            return;
        }
        String genre = station.genre == null ? "" : station.genre.trim();
        String country = station.country == null ? "" : station.country.trim();
        if (genre.isEmpty() && country.isEmpty()) {
            nowMeta.setVisibility(View.GONE);
            return;
        }
        String meta;
        // Both present are joined with the separator string, one present is shown alone, and
        // neither hides the line.
        if (!genre.isEmpty() && !country.isEmpty()) {
            meta = getString(R.string.now_meta_separator, genre, country);
        } else if (!genre.isEmpty()) {
            meta = genre;
        } else {
            meta = country;
        }
        nowMeta.setText(meta);
        nowMeta.setVisibility(View.VISIBLE);
    }

    private void updateEmptyHint() {
        // The empty-state card and hint appear only when the adapter has no rows.
        boolean empty = adapter.getItemCount() == 0;
        emptyStateCard.setVisibility(empty ? View.VISIBLE : View.GONE);
        emptyHint.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private MediaItem toMediaItem(Station station) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(station.name)
                .setArtist(getString(R.string.app_name))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build();
        // The URL serves as both stream URI and mediaId; playStation, updateUi, currentUrl and
        // deleteStation all match stations through the mediaId.
        return new MediaItem.Builder()
                .setUri(station.url)
                .setMediaId(station.url)
                .setMediaMetadata(metadata)
                .build();
    }

    private boolean isPlayableUrl(@Nullable String value) {
        // Accepts only http or https with a non-empty host; text with no scheme or another scheme
        // is rejected.
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && !TextUtils.isEmpty(uri.getHost());
    }

    @Nullable
    private String currentUrl() {
        // Returns null when there is no controller or no current item.
        MediaItem item = controller != null ? controller.getCurrentMediaItem() : null;
        return item != null ? item.mediaId : null;
    }

    @Nullable
    private String lastUrl() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_LAST_URL, null);
    }

    private void saveLastUrl(@Nullable String url) {
        // A null URL leaves the previously saved value untouched.
        if (url == null) {
            return;
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_LAST_URL, url).apply();
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Leaving STATE_IDLE means playback is being retried, so the error flag is dropped.
            if (playbackState != Player.STATE_IDLE) {
                hasError = false;
            }
            updateUi();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            updateUi();
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            // The previous station's track no longer applies; the new station's track arrives
            // later through the session extras.
            currentTrack = null;
            if (mediaItem != null) {
                // Saves the URL so a later rebuild resumes at the station reached by skipping or
                // auto-advance.
                saveLastUrl(mediaItem.mediaId);
            }
            updateUi();
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            updateUi();
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // A retryable error leaves hasError false, so while playback stays requested and the
            // player is idle, updateUi shows the reconnecting status instead of an error.
            hasError = !PlaybackService.isRetryable(error);
            updateUi();
        }
    };
}
