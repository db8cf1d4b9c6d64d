/*
 * Persists the station list as a single JSON array string in SharedPreferences, with stations
 * matched by url. Every mutation reads the full list with getStations, edits it and writes it all
 * back through save, so no list is cached in memory and each call sees the latest save.
 * seedPresetsIfNeeded is meant to run before the list is read: a first install gets PRESETS, while
 * an existing list has LIDER appended once. Two boolean flags keep each seeding step from
 * repeating. nameFromUrl gives a host-based fallback label that the adapter also uses.
 */
package cloud.tellevel.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationStore {

    static final String LIDER_URL = "https://icecast.lider-fm.by:443/liderfm";

    private static final String PREFS = "radio_prefs";
    private static final String KEY_STATIONS = "stations";
    private static final String KEY_SEEDED = "presets_seeded";
    private static final String KEY_LIDER_SEEDED = "lider_preset_seeded";

    private static final Station LIDER = new Station(
            "Лидер FM 94.3", LIDER_URL, false, "Поп", "Беларусь", "", "");

    /**
     * This order is the initial list order on a first install; Arrays.asList is fixed-size, so it
     * is copied before saving.
     */
    private static final List<Station> PRESETS = Arrays.asList(
            LIDER,
            new Station("Европа Плюс", "https://ep128.hostingradio.ru:8030/ep128",
                    false, "Поп", "Россия", "", ""),
            new Station("Русское радио", "https://rusradio.hostingradio.ru/rusradio96.aacp",
                    false, "Поп", "Россия", "", ""),
            new Station("DFM", "https://dfm.hostingradio.ru/dfm96.aacp",
                    false, "Танцы", "Россия", "", ""),
            new Station("Хит FM", "https://hitfm.hostingradio.ru/hitfm96.aacp",
                    false, "Поп", "Россия", "", ""),
            new Station("Radio Record", "https://radiorecord.hostingradio.ru/rr_main96.aacp",
                    false, "Электроника", "Россия", "", ""),
            new Station("Наше радио", "https://nashe1.hostingradio.ru/nashe-128.mp3",
                    false, "Рок", "Россия", "", ""),
            new Station("Монте-Карло", "https://montecarlo.hostingradio.ru/montecarlo96.aacp",
                    false, "Лёгкая музыка", "Россия", "", "")
    );

    private final SharedPreferences prefs;

    /**
     * The application context is kept so the store does not hold on to a short-lived context.
     */
    public StationStore(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * On a first install with no stored list, PRESETS are saved and fresh stays true; the presets
     * already contain LIDER, so the follow-up step only sets its flag.
     */
    public void seedPresetsIfNeeded() {
        boolean fresh = !prefs.getBoolean(KEY_SEEDED, false);
        if (fresh) {
            // A stored list without the flag (an upgrade) is kept and counts as not fresh, so
            // LIDER is appended to it below.
            fresh = !prefs.contains(KEY_STATIONS);
            if (fresh) {
                save(new ArrayList<>(PRESETS));
            }
            // The flag is set even when an existing list was kept, so later launches skip this
            // block.
            prefs.edit().putBoolean(KEY_SEEDED, true).apply();
        }
        seedLiderPresetIfNeeded(fresh);
    }

    private void seedLiderPresetIfNeeded(boolean fresh) {
        if (prefs.getBoolean(KEY_LIDER_SEEDED, false)) {
            return;
        }
        // Only a list that existed before seeding can lack LIDER; addIfMissing also leaves it
        // alone if the user already has that url.
        if (!fresh) {
            addIfMissing(LIDER);
        }
        prefs.edit().putBoolean(KEY_LIDER_SEEDED, true).apply();
    }

    /**
     * Returns a new mutable list on each call, empty if nothing was saved. Entries with a missing
     * or empty url are dropped, and a missing name falls back to nameFromUrl.
     */
    public List<Station> getStations() {
        List<Station> list = new ArrayList<>();
        String json = prefs.getString(KEY_STATIONS, null);
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String url = obj.optString("url", "");
                if (url.isEmpty()) {
                    continue;
                }
                list.add(new Station(
                        obj.optString("name", nameFromUrl(url)),
                        url,
                        obj.optBoolean("favorite", false),
                        obj.optString("genre", ""),
                        obj.optString("country", ""),
                        obj.optString("favicon", ""),
                        obj.optString("sourceId", "")));
            }
        } catch (JSONException ignored) {
            // Keep the stations parsed so far.
        }
        return list;
    }

    /**
     * Overwrites the whole stored array; apply updates the in-memory preferences at once, so a
     * getStations right after sees the new list.
     */
    public void save(List<Station> stations) {
        JSONArray array = new JSONArray();
        for (Station station : stations) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", station.name);
                obj.put("url", station.url);
                // org.json drops a key whose value is null, and getStations then reads such a
                // field back as its default, e.g. "" for genre.
                obj.put("favorite", station.favorite);
                obj.put("genre", station.genre);
                obj.put("country", station.country);
                obj.put("favicon", station.favicon);
                obj.put("sourceId", station.sourceId);
            } catch (JSONException ignored) {
                // Keep whatever fields were written.
            }
            array.put(obj);
        }
        prefs.edit().putString(KEY_STATIONS, array.toString()).apply();
    }

    public void add(Station station) {
        List<Station> list = getStations();
        list.add(station);
        save(list);
    }

    public void remove(Station station) {
        List<Station> list = getStations();
        // List.remove drops the first element equal to the argument per Station.equals; if none
        // matches, the list is saved unchanged.
        list.remove(station);
        save(list);
    }

    public void rename(Station station, String name) {
        // Null or blank names are ignored; otherwise the first station with the same url is
        // renamed, and the list is saved even if none matched.
        String cleaned = name == null ? "" : name.trim();
        if (cleaned.isEmpty()) {
            return;
        }
        List<Station> list = getStations();
        for (int i = 0; i < list.size(); i++) {
            Station current = list.get(i);
            if (current.url.equals(station.url)) {
                list.set(i, current.withName(cleaned));
                break;
            }
        }
        save(list);
    }

    public void toggleFavorite(Station station) {
        List<Station> list = getStations();
        for (int i = 0; i < list.size(); i++) {
            Station current = list.get(i);
            if (current.url.equals(station.url)) {
                // Flips the stored value, not the argument's, so a stale copy of the station still
                // toggles the current state.
                list.set(i, current.withFavorite(!current.favorite));
                break;
            }
        }
        save(list);
    }

    public boolean contains(String url) {
        for (Station s : getStations()) {
            if (s.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the station was appended; an already present url leaves the list
     * untouched.
     */
    public boolean addIfMissing(Station station) {
        if (contains(station.url)) {
            return false;
        }
        add(station);
        return true;
    }

    public Station find(String url) {
        for (Station s : getStations()) {
            if (s.url.equals(url)) {
                return s;
            }
        }
        // Null when no stored station has this url.
        return null;
    }

    public static String nameFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return url;
        }
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        int port = uri.getPort();
        return port > 0 ? host + ":" + port : host;
    }
}
