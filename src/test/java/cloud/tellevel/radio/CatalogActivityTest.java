/*
 * Drives CatalogActivity under Robolectric against the local stub server, whose base URL reaches
 * the activity through the radio.catalog.url system property. Each test opens the screen with
 * open(), which waits through settle() until the progress indicator is gone. Tests then act
 * through chips, the country dialog, the search field or row clicks, and call settle() again after
 * anything that reloads. Assertions read the result-count text, the adapter's item count, the
 * first row's views, StationStore and the result intent Robolectric records.
 */
package cloud.tellevel.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.chip.ChipGroup;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
    private CatalogActivity act;

    /**
     * The property has to be set before the activity is built, because the activity reads it while
     * it is created inside this call.
     */
    private void open(String url) {
        System.setProperty("radio.catalog.url", url);
        act = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        settle();
    }

    private void settle() {
        // A load counts as finished once catalogProgress turns GONE. The assertion fails the test
        // if that has not happened after ten seconds of looper time paced against real time.
        assertTrue(Host.runUntil(Duration.ofSeconds(10),
                () -> act.findViewById(R.id.catalogProgress).getVisibility() == View.GONE));
    }

    private RecyclerView list() { return act.findViewById(R.id.catalogList); }

    private int items() { return list().getAdapter().getItemCount(); }

    private String text(int id) { return ((TextView) act.findViewById(id)).getText().toString(); }

    private View row() {
        // The first view holder only exists after the RecyclerView has laid out its rows, so this
        // polls for up to five seconds before reading it.
        assertTrue(Host.runUntil(Duration.ofSeconds(5), () -> list().findViewHolderForAdapterPosition(0) != null));
        return list().findViewHolderForAdapterPosition(0).itemView;
    }

    private void pickCountry(int which) {
        act.findViewById(R.id.countryButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        settle();
    }

    @Test
    public void browseFiltersByGenreCountryAndSearch() throws Exception {
        open(Host.stub());
        // Before any filter is touched, the stub's first load reports 26 results and Радио Волна
        // as the first row.
        assertEquals("Найдено: 26", text(R.id.resultCount));
        assertEquals("Радио Волна", ((TextView) row().findViewById(R.id.catalogName)).getText().toString());
        ((ChipGroup) act.findViewById(R.id.genreChips)).getChildAt(5).performClick(); // Джаз
        settle();
        // The genre chip alone leaves 2 items. Picking the all-countries entry widens this to 6
        // while the genre still applies, so the two filters combine.
        assertEquals(2, items());
        pickCountry(0); // all countries
        assertEquals(6, items());
        EditText query = act.findViewById(R.id.catalogSearchInput);
        query.setText("Jazz");
        // Typing alone does not reload; the search runs on the IME search action, and settle()
        // waits for the new result count.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("Найдено: 3", text(R.id.resultCount));
    }

    @Test
    public void loadMoreAppendsNextPage() throws Exception {
        open(Host.stub());
        pickCountry(0);
        View more = act.findViewById(R.id.loadMoreButton);
        // With all countries selected, the first page holds 50 items and the load-more button is
        // shown. One more page adds 10 items to make 60, after which the button is hidden.
        assertEquals(50, items());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        settle();
        assertEquals(60, items());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void addSavesStationAndMarksRow() throws Exception {
        open(Host.stub());
        row().findViewById(R.id.catalogAddButton).performClick();
        // Stations are matched by their stream URL, which is built from the stub base plus the
        // station's path.
        assertTrue(new StationStore(act).contains(Host.stub() + "/stream/radio-volna"));
        String saved = act.getString(R.string.cd_catalog_saved, "Радио Волна");
        // The add button's content description changes after the save, so it is polled. The
        // expected text is cd_catalog_saved formatted with the station name.
        assertTrue(Host.runUntil(Duration.ofSeconds(5),
                () -> saved.equals(row().findViewById(R.id.catalogAddButton).getContentDescription())));
    }

    @Test
    public void openStoresStationAndReturnsIt() throws Exception {
        open(Host.stub());
        // Clicking the row body, unlike the add button, finishes the activity with RESULT_OK, puts
        // the URL and name in the result extras and also saves the station.
        row().performClick();
        String url = Host.stub() + "/stream/radio-volna";
        Intent result = shadowOf(act).getResultIntent();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(url, result.getStringExtra("catalog_url"));
        assertEquals("Радио Волна", result.getStringExtra("catalog_name"));
        assertTrue(new StationStore(act).contains(url));
    }

    @Test
    public void errorShownThenRetryLoads() throws Exception {
        int port;
        // Binding to port 0 on loopback and closing the socket at once leaves a port with no
        // listener, so the first load fails with a network error.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        open("http://127.0.0.1:" + port);
        assertEquals(View.VISIBLE, act.findViewById(R.id.catalogError).getVisibility());
        assertEquals("Ошибка сети", text(R.id.catalogErrorText));
        // Restarting the stub on that same port makes the URL the activity already holds answer
        // again, so the retry button can reload without reopening the screen.
        Host.startStub(port); // the catalog comes back on the same address
        act.findViewById(R.id.catalogRetry).performClick();
        settle();
        assertEquals(View.GONE, act.findViewById(R.id.catalogError).getVisibility());
        assertEquals(26, items());
    }
}
