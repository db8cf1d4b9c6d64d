package cloud.tellevel.radio;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Owns the ExoPlayer and its MediaSession.
 */
public class PlaybackService extends MediaSessionService {

    /** Session extra carrying the current IcyInfo title (StreamTitle), "" when cleared. */
    static final String EXTRA_TRACK = "track";

    // Reconnect backoff; the last delay repeats until MAX_RETRIES is reached.
    private static final long[] RETRY_DELAYS_MS = {2000, 4000, 8000, 15000, 30000};
    /**
     * Delays run 2, 4, 8, 15, then 30 s four times, about 149 s of waiting before giving up.
     */
    private static final int MAX_RETRIES = 8;

    private MediaSession mediaSession;
    /**
     * Retries are posted to the main looper, the thread that also gets the player callbacks.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private int retryCount;
    private String lastTrack;

    private final Runnable retryRunnable = new Runnable() {
        @Override public void run() {
            Player player = currentPlayer();
            // Checked again when the delay ends: a pause or a cleared playlist during the wait
            // cancels the retry.
            if (player == null || !player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
                return;
            }
            // After an error the player is idle and will not play again until prepare is called.
            player.prepare();
            player.play();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();

        ExoPlayer player = new ExoPlayer.Builder(this)
                // true => handleAudioFocus (duck during calls, pause when focus is lost)
                .setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true) // headphones unplugged -> pause
                .setWakeMode(C.WAKE_MODE_NETWORK)  // keep the CPU alive while streaming
                .setLoadControl(new DefaultLoadControl.Builder()
                        // min 5 s, max 30 s; start after 1.5 s, resume after rebuffer at 3 s.
                        .setBufferDurationsMs(
                                5000,
                                30000,
                                1500,
                                3000)
                        .build())
                .build();

        // When a stream ends, playback moves to the next item, wrapping from last to first,
        // instead of stopping.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                scheduleRetry(error);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // A successful connection means the next drop starts from scratch.
                if (state == Player.STATE_READY) {
                    retryCount = 0;
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                retryCount = 0;
                // IcyInfo from the previous stream is meaningless for the new one.
                publishTrack(null);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                // Only the first IcyInfo in a batch is used; a null title clears the published
                // track.
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (entry instanceof IcyInfo) {
                        publishTrack(((IcyInfo) entry).title);
                        return;
                    }
                }
            }
        });

        // Activity opened when the session is tapped.
        PendingIntent sessionActivity = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Built last: currentPlayer and publishTrack do nothing until mediaSession is set.
        mediaSession = new MediaSession.Builder(this, player)
                .setSessionActivity(sessionActivity)
                .build();
    }

    /** Only reconnect on I/O errors (codes 2000..2008). */
    static boolean isRetryable(PlaybackException error) {
        int code = error.errorCode;
        return code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && code <= PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE;
    }

    private void publishTrack(String title) {
        // Skipped when no session exists.
        if (mediaSession == null) return;
        // Skip publishing when nothing changed.
        if (title == null && lastTrack == null) return;
        if (title != null && title.equals(lastTrack)) return;

        lastTrack = title;
        Bundle extras = new Bundle();
        extras.putString(EXTRA_TRACK, title == null ? "" : title);
        mediaSession.setSessionExtras(extras);
    }

    private void scheduleRetry(PlaybackException error) {
        if (!isRetryable(error)) return;
        Player player = currentPlayer();
        if (player == null || !player.getPlayWhenReady()) return;   // user paused; respect it
        if (retryCount >= MAX_RETRIES) {
            // pause keeps the media item, so play can resume. retryCount is not reset here, so a
            // failure before reaching READY gives up at once.
            player.pause();                                         // give up quietly, stay resumable
            return;
        }

        // The index is capped at the last entry, which produces the repeating 30 s delay.
        long delay = RETRY_DELAYS_MS[Math.min(retryCount, RETRY_DELAYS_MS.length - 1)];
        retryCount++;
        // At most one retry is pending; a new error replaces the earlier one.
        retryHandler.removeCallbacks(retryRunnable);
        retryHandler.postDelayed(retryRunnable, delay);
    }

    private Player currentPlayer() {
        return mediaSession != null ? mediaSession.getPlayer() : null;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiped from recents while not playing -> stop. While playing, keep going in the background.
        Player player = mediaSession != null ? mediaSession.getPlayer() : null;
        // Only stop when not set to play; playback that should continue keeps the service alive.
        if (player == null || !player.getPlayWhenReady()) {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // A retry still pending would otherwise run after the session is released.
        retryHandler.removeCallbacks(retryRunnable);
        if (mediaSession != null) {
            // The player goes too: it holds the decoder, the connection and the wake lock.
            mediaSession.getPlayer().release();
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
}
