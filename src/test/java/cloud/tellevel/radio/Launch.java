/*
 * Boots MainActivity from the package's launcher intent after PlaybackService has been bound. If
 * the station_url property is given, the URL is passed on the intent and, when the store lacks it,
 * entered through the add sheet. The app then runs for the number of seconds in the seconds
 * property, 8 by default. Afterwards the test prints the visible now-playing, track, status and
 * count texts and the adapter's station names, and renders the window's decor view into a PNG
 * file.
 */
package cloud.tellevel.radio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host would: mvn -B test -Dtest=Launch [-Dstation_url=URL]. Prints what
 * the main screen shows and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch {
    @Test
    public void start() throws Exception {
        // The service binding is registered before the activity starts, so the activity's
        // controller connection can be answered.
        Host.bindPlaybackService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String url = System.getProperty("station_url");
        // The URL travels on the launch intent under EXTRA_STATION_URL, the same way an outside
        // launcher would pass it.
        if (url != null) launch.putExtra(MainActivity.EXTRA_STATION_URL, url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        if (url != null && !new StationStore(activity).contains(url)) {
            // Not in the list yet: added through the add sheet, as a user would.
            Host.runUntil(Duration.ofSeconds(1), () -> false);
            activity.findViewById(R.id.openAddButton).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            ((EditText) sheet.findViewById(R.id.urlInput)).setText(url);
            sheet.findViewById(R.id.addButton).performClick();
        }
        // Long.getLong reads a system property and falls back to 8. With a condition that is never
        // true, the app runs for the whole span.
        Host.runUntil(Duration.ofSeconds(Long.getLong("seconds", 8)), () -> false);

        System.out.println("Now playing: " + text(activity, R.id.nowTitle));
        System.out.println("Track:       " + text(activity, R.id.nowTrack));
        System.out.println("Status:      " + text(activity, R.id.statusText));
        System.out.println("Count:       " + text(activity, R.id.stationCount));
        StationAdapter adapter = (StationAdapter) ((androidx.recyclerview.widget.RecyclerView)
                activity.findViewById(R.id.stationList)).getAdapter();
        for (Station station : adapter.snapshot()) System.out.println("  " + station.name);

        View root = activity.getWindow().getDecorView();
        // After setup the decor view has the size set by the w411dp-h891dp qualifiers. Under
        // GraphicsMode NATIVE, draw() writes real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  target/main-screen.png");
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Views that are not VISIBLE print as empty, so stale text left in a hidden view is not
        // reported.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
