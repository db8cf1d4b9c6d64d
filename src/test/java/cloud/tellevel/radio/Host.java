package cloud.tellevel.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: binds PlaybackService as Android would, runs the stand-in. */
public final class Host {
    private static Process stub;
    private static String stubBase;

    private Host() {}

    /** Creates PlaybackService and answers the MediaController's bind with its binder. */
    static ServiceController<PlaybackService> bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PlaybackService> service =
                Robolectric.buildService(PlaybackService.class).create();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE)
                .setClassName(app.getPackageName(), PlaybackService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PlaybackService.class), service.get().onBind(bind));
        return service;
    }

    /**
     * Runs the main looper and the fake clock in step with real time (the stand-in's streams are
     * paced in real time) for at most the given time, or until done.
     */
    public static boolean runUntil(Duration limit, BooleanSupplier done) {
        long start = System.nanoTime();
        for (long t = 0; t < limit.toMillis(); t += 20) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            long ahead = t + 20 - (System.nanoTime() - start) / 1_000_000;
            try {
                Thread.sleep(Math.max(1, ahead));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /** The base URL of stubs/RadioStub.java, started once on a free port for the whole run. */
    public static synchronized String stub() throws Exception {
        if (stub == null) startStub(0);
        return stubBase;
    }

    /** Starts the stand-in on the port (0: any free one); stopStub ends it. */
    static synchronized void startStub(int port) throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/RadioStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        stubBase = line.substring(line.indexOf("http://"));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
    }

    static synchronized void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }
}
