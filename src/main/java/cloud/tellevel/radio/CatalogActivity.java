/*
 * Lets the user browse a station catalog, narrowing it by a genre chip, a country picker and
 * search text, and hands a chosen station back to the calling screen. onCreate creates the store,
 * the client and the views, then calls reload(). Every filter change also ends in reload(), which
 * is load(0), and the load-more button calls load with the current item count. The fields loading
 * and mayHaveMore, together with the selected genre and country, are shared between load, its
 * callbacks and updateLoadMore. The first page replaces the adapter contents and later pages are
 * appended. Opening a station saves it to StationStore, puts its fields into the result Intent and
 * finishes.
 */
package cloud.tellevel.radio;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cloud.tellevel.radio.catalog.CatalogMeta;
import cloud.tellevel.radio.catalog.RadioBrowserClient;
import cloud.tellevel.radio.catalog.RadioStation;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/** Browse, search and filter stations from the Radio Browser catalog. */
public class CatalogActivity extends AppCompatActivity {

    /**
     * Keys for the result Intent extras filled in openStation; whoever reads the result must use
     * these same keys.
     */
    public static final String EXTRA_NAME = "catalog_name";
    public static final String EXTRA_URL = "catalog_url";
    public static final String EXTRA_GENRE = "catalog_genre";
    public static final String EXTRA_COUNTRY = "catalog_country";
    public static final String EXTRA_FAVICON = "catalog_favicon";
    public static final String EXTRA_SOURCE_ID = "catalog_source_id";

    /**
     * Page size passed to every search; with full pages the load-more offsets run 0, 50, 100
     * because the offset is the adapter's item count.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Each text change reposts searchRunnable, so a search only starts after typing has paused for
     * 450 ms.
     */
    private static final long SEARCH_DEBOUNCE_MS = 450;

    /**
     * Main-looper handler, so debounced reloads run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can find and drop a pending debounced
     * search.
     */
    private final Runnable searchRunnable = this::reload;

    private TextInputLayout searchLayout;
    private EditText searchInput;
    private ChipGroup genreChips;
    private MaterialButton countryButton;
    private RecyclerView catalogList;
    private ProgressBar catalogProgress;
    private LinearLayout catalogEmpty;
    private LinearLayout catalogError;
    private TextView resultCount;
    private TextView errorText;
    private MaterialButton loadMoreButton;

    private CatalogAdapter adapter;
    private StationStore store;
    private RadioBrowserClient client;

    /**
     * Starts on the first genre, matching the chip checked at index 0 in setupGenreChips and the
     * value resetFilters restores; a genre whose tagList is null means no tag filter in
     * genreLabel.
     */
    private CatalogMeta.Genre selectedGenre = CatalogMeta.genres().get(0);
    /**
     * Null means all countries (row 0 of the picker); onCreate starts it on the first catalog
     * country, not on all.
     */
    private String selectedCountryCode;
    private String selectedCountryLabel;
    /**
     * True from the start of a load until its callback; it only blocks load-more requests, so a
     * fresh query at offset 0 still goes through.
     */
    private boolean loading;
    /**
     * Cleared at the start of each load and set from onResult; updateLoadMore shows the button
     * only while it is true.
     */
    private boolean mayHaveMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new StationStore(this);
        // Protected factory so a subclass can supply a different client; it runs before any view
        // is bound.
        client = createClient();
        selectedCountryCode = CatalogMeta.countries().get(0).code;
        selectedCountryLabel = CatalogMeta.countries().get(0).name;
        setContentView(R.layout.activity_catalog);

        bindViews();
        setupGenreChips();
        setupSearch();
        updateCountryButton();
        // Runs before the adapter is assigned, so updateResultCount takes its null-adapter branch
        // and shows empty text.
        updateResultCount();

        findViewById(R.id.catalogBack).setOnClickListener(view -> finish());
        countryButton.setOnClickListener(view -> showCountryPicker());
        findViewById(R.id.catalogRetry).setOnClickListener(view -> reload());
        findViewById(R.id.catalogReset).setOnClickListener(view -> resetFilters());
        // The offset equals the number of stations already shown, so the next page starts right
        // after the last loaded one.
        loadMoreButton.setOnClickListener(view -> load(adapter.getItemCount()));

        adapter = new CatalogAdapter(new CatalogAdapter.Listener() {
            @Override
            public void onOpen(RadioStation station) {
                openStation(station);
            }

            @Override
            public void onAdd(RadioStation station) {
                addStation(station);
            }

            @Override
            public boolean isSaved(RadioStation station) {
                // Saved state is matched by URL, so catalog entries sharing a URL all show as
                // saved.
                return store.contains(station.url);
            }
        });
        catalogList.setLayoutManager(new LinearLayoutManager(this));
        catalogList.setAdapter(adapter);

        // The first query uses the default genre, the first country and an empty search.
        reload();
    }

    protected RadioBrowserClient createClient() {
        return new RadioBrowserClient();
    }

    private void bindViews() {
        searchLayout = findViewById(R.id.catalogSearch);
        // getEditText can return null, so searchInput is null-checked in setupSearch, resetFilters
        // and load.
        searchInput = searchLayout.getEditText();
        genreChips = findViewById(R.id.genreChips);
        countryButton = findViewById(R.id.countryButton);
        catalogList = findViewById(R.id.catalogList);
        catalogProgress = findViewById(R.id.catalogProgress);
        catalogEmpty = findViewById(R.id.catalogEmpty);
        resultCount = findViewById(R.id.resultCount);
        errorText = findViewById(R.id.catalogErrorText);
        loadMoreButton = findViewById(R.id.loadMoreButton);
        catalogError = findViewById(R.id.catalogError);
    }

    private void setupGenreChips() {
        int primaryDeep = ContextCompat.getColor(this, R.color.primary_deep);
        int surfaceElevated = ContextCompat.getColor(this, R.color.surface_elevated);
        int onPrimary = ContextCompat.getColor(this, R.color.on_primary);
        int textSecondary = ContextCompat.getColor(this, R.color.text_secondary);
        int primary = ContextCompat.getColor(this, R.color.primary);
        int stroke = ContextCompat.getColor(this, R.color.stroke);

        // ColorStateList uses the first matching state set, so checked chips take the first colour
        // and all others fall through to the empty set.
        ColorStateList background = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, new int[]{}},
                new int[]{primaryDeep, surfaceElevated});
        ColorStateList foreground = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, new int[]{}},
                new int[]{onPrimary, textSecondary});
        ColorStateList border = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, new int[]{}},
                new int[]{primary, stroke});
        // One dp in pixels, rounded; for example, a density of 2.75 gives a 3 px stroke.
        int strokePx = Math.round(getResources().getDisplayMetrics().density);

        List<CatalogMeta.Genre> genres = CatalogMeta.genres();
        for (int i = 0; i < genres.size(); i++) {
            CatalogMeta.Genre genre = genres.get(i);
            Chip chip = (Chip) getLayoutInflater()
                    .inflate(R.layout.chip_catalog, genreChips, false);
            chip.setId(View.generateViewId());
            chip.setText(genre.label);
            // The Genre object is kept as the tag; the change listener and resetFilters find chips
            // by comparing this tag by identity.
            chip.setTag(genre);
            chip.setChipBackgroundColor(background);
            chip.setTextColor(foreground);
            chip.setChipStrokeColor(border);
            chip.setChipStrokeWidth(strokePx);
            chip.setCheckedIconTint(ColorStateList.valueOf(onPrimary));
            // The first chip is checked before the listener is attached below, so this does not
            // trigger a reload.
            chip.setChecked(i == 0);
            genreChips.addView(chip);
        }

        genreChips.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty list means nothing is checked; the current genre is kept and nothing
            // reloads.
            if (checkedIds.isEmpty()) {
                return;
            }
            // Only the first checked id is read, so a single checked chip is assumed.
            Chip chip = group.findViewById(checkedIds.get(0));
            if (chip == null || !(chip.getTag() instanceof CatalogMeta.Genre)) {
                return;
            }
            CatalogMeta.Genre genre = (CatalogMeta.Genre) chip.getTag();
            // Identity check: choosing the current genre again, or resetFilters checking the chip
            // of the genre it just set, returns here instead of reloading twice.
            if (genre == selectedGenre) {
                return;
            }
            selectedGenre = genre;
            reload();
        });
    }

    private void setupSearch() {
        if (searchInput == null) {
            return;
        }
        // Debounce typing; the IME search action searches immediately.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing before reposting collapses a burst of keystrokes into a single reload.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, SEARCH_DEBOUNCE_MS);
            }
        });
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            // Other actions return false so the default editor handling still applies.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // Drops the pending debounced search so the same query does not run again shortly
            // afterwards.
            handler.removeCallbacks(searchRunnable);
            reload();
            return true;
        });
    }

    private void showCountryPicker() {
        List<CatalogMeta.Country> countries = CatalogMeta.countries();
        // Slot 0 holds the all-countries label, so the country at list index i sits at index i +
        // 1.
        String[] labels = new String[countries.size() + 1];
        labels[0] = getString(R.string.catalog_country_all);
        int checked = 0;
        for (int i = 0; i < countries.size(); i++) {
            labels[i + 1] = countries.get(i).name;
            if (countries.get(i).code.equals(selectedCountryCode)) {
                // With a null selectedCountryCode nothing matches and the dialog preselects row 0,
                // all countries.
                checked = i + 1;
            }
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.catalog_select_country)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // Row 0 sets a null code, which load passes to the client as the country
                    // filter.
                    if (which == 0) {
                        selectedCountryCode = null;
                        selectedCountryLabel = getString(R.string.catalog_country_all);
                    } else {
                        CatalogMeta.Country country = countries.get(which - 1);
                        selectedCountryCode = country.code;
                        selectedCountryLabel = country.name;
                    }
                    updateCountryButton();
                    dialog.dismiss();
                    // Reloads even when the same country is picked again.
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateCountryButton() {
        countryButton.setText(selectedCountryLabel);
        countryButton.setContentDescription(
                getString(R.string.cd_select_country, selectedCountryLabel));
    }

    private void resetFilters() {
        handler.removeCallbacks(searchRunnable);
        selectedGenre = CatalogMeta.genres().get(0);
        selectedCountryCode = CatalogMeta.countries().get(0).code;
        selectedCountryLabel = CatalogMeta.countries().get(0).name;

        for (int i = 0; i < genreChips.getChildCount(); i++) {
            View child = genreChips.getChildAt(i);
            // The match is by identity because selectedGenre was just set to this same list
            // element.
            if (child instanceof Chip && ((Chip) child).getTag() == selectedGenre) {
                ((Chip) child).setChecked(true);
                // setChecked fires the group listener, but it returns early because the genre
                // already equals selectedGenre.
                break;
            }
        }
        if (searchInput != null) {
            searchInput.setText("");
        }
        updateCountryButton();
        // setText("") above fires afterTextChanged, which reposts searchRunnable, so it is removed
        // a second time here.
        handler.removeCallbacks(searchRunnable);
        reload();
    }

    private void reload() {
        // Clears any debounced search so the same query is not issued again later.
        handler.removeCallbacks(searchRunnable);
        load(0);
    }

    private void load(int requestOffset) {
        // Offset 0 is never blocked, so a new query started during a load-more still runs.
        if (loading && requestOffset > 0) {
            return;
        }
        loading = true;
        // Load-more stays hidden and disabled while a request is in flight.
        mayHaveMore = false;
        loadMoreButton.setEnabled(false);
        if (requestOffset == 0) {
            client.cancelPending();
            // A fresh query replaces the current results.
            catalogProgress.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's layout space while the progress bar
            // shows.
            catalogList.setVisibility(View.INVISIBLE);
            catalogEmpty.setVisibility(View.GONE);
            catalogError.setVisibility(View.GONE);
        } else {
            catalogProgress.setVisibility(View.VISIBLE);
        }
        // The query is trimmed, and is empty when the layout has no text field.
        String query = searchInput == null ? "" : searchInput.getText().toString().trim();
        client.search(query, selectedGenre.tagList, selectedCountryCode, requestOffset, PAGE_SIZE,
                new RadioBrowserClient.Callback() {
                    @Override
                    public void onResult(List<RadioStation> stations, boolean mayHaveMorePages) {
                        loading = false;
                        mayHaveMore = mayHaveMorePages;
                        catalogProgress.setVisibility(View.GONE);
                        loadMoreButton.setEnabled(true);
                        // A first page replaces the list and scrolls to the top; later pages are
                        // appended.
                        if (requestOffset == 0) {
                            adapter.submit(stations);
                            catalogList.scrollToPosition(0);
                        } else {
                            adapter.append(stations);
                        }
                        updateResultCount();
                        // Emptiness is judged on the adapter total, not this page, so an empty
                        // later page keeps the existing list shown.
                        boolean empty = adapter.getItemCount() == 0;
                        catalogList.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
                        catalogEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
                        catalogError.setVisibility(View.GONE);
                        // loading is already false, so visibility depends only on emptiness and
                        // mayHaveMore.
                        updateLoadMore(empty);
                    }

                    @Override
                    public void onError(String message) {
                        loading = false;
                        catalogProgress.setVisibility(View.GONE);
                        loadMoreButton.setEnabled(true);
                        if (requestOffset == 0) {
                            // A failed first page cannot be allowed to reveal stale results.
                            catalogList.setVisibility(View.INVISIBLE);
                            catalogEmpty.setVisibility(View.GONE);
                            catalogError.setVisibility(View.VISIBLE);
                            errorText.setText(TextUtils.isEmpty(message)
                                    ? getString(R.string.catalog_error_text) : message);
                            // The load-more button is hidden so it cannot ask for page two of a
                            // query that failed.
                            loadMoreButton.setVisibility(View.GONE);
                        } else {
                            // A failed later page leaves the list in place; the retry action
                            // reuses the same offset and passes the loading guard because loading
                            // is already false.
                            Snackbar.make(findViewById(android.R.id.content),
                                    TextUtils.isEmpty(message)
                                            ? getString(R.string.catalog_error_text) : message,
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.catalog_retry, view -> load(requestOffset))
                                    .show();
                        }
                    }
                });
    }

    private void updateLoadMore(boolean empty) {
        // For example, a non-empty list with more pages and no load in flight shows the button; an
        // empty result always hides it.
        boolean visible = !empty && mayHaveMore && !loading;
        loadMoreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateResultCount() {
        // The adapter is null only during onCreate, before it is assigned.
        if (adapter == null) {
            resultCount.setText("");
            return;
        }
        resultCount.setText(getString(R.string.catalog_results, adapter.getItemCount()));
    }

    private void openStation(RadioStation station) {
        // Save the station unless it is already stored.
        store.addIfMissing(toStation(station));
        Intent result = new Intent();
        result.putExtra(EXTRA_NAME, station.name);
        result.putExtra(EXTRA_URL, station.url);
        // The genre label depends on the current filter, not only on the station.
        result.putExtra(EXTRA_GENRE, genreLabel(station));
        result.putExtra(EXTRA_COUNTRY, countryLabel(station));
        result.putExtra(EXTRA_FAVICON, station.favicon);
        result.putExtra(EXTRA_SOURCE_ID, station.uuid);
        setResult(RESULT_OK, result);
        finish();
    }

    private void addStation(RadioStation station) {
        Station saved = toStation(station);
        // added is true only when a new entry was stored; markSaved runs either way, so stations
        // that were already stored also show as saved.
        boolean added = store.addIfMissing(saved);
        adapter.markSaved(saved.url);
        if (added) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.catalog_added, saved.name), Snackbar.LENGTH_SHORT).show();
        }
    }

    private Station toStation(RadioStation station) {
        return station.toStation(genreLabel(station), countryLabel(station));
    }

    private String genreLabel(RadioStation station) {
        // Use the selected category's label; without a tag filter, fall back to the
        // station's own first tag.
        if (selectedGenre.tagList != null) {
            return selectedGenre.label;
        }
        // An empty first tag falls back to the generic online-radio label; otherwise the tag is
        // prettified.
        String tag = CatalogAdapter.firstTag(station.tags);
        return tag.isEmpty() ? getString(R.string.catalog_online_radio) : CatalogAdapter.prettify(tag);
    }

    private String countryLabel(RadioStation station) {
        // Passes both the country code and the station's own country text to countryName.
        return CatalogMeta.countryName(station.countryCode, station.country);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every callback, including a pending debounced search, so no reload
        // runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            // The field is cleared after close, so close runs at most once and the null check
            // skips it when there is no client.
            client.close();
            client = null;
        }
        super.onDestroy();
    }
}
