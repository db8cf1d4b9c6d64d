package cloud.tellevel.radio.catalog;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Searches the Radio Browser HTTP API on a single worker thread and reports back on the main
 * thread.
 */
public class RadioBrowserClient {

    /** Both methods run on the main thread. */
    public interface Callback {
        void onResult(List<RadioStation> stations, boolean mayHaveMorePages);
        void onError(String message);
    }

    /** System property that overrides the API base URL. */
    private static final String BASE_URL_PROPERTY = "radio.catalog.url";

    private static final String DEFAULT_BASE_URL = "https://all.api.radio-browser.info";
    private static final String USER_AGENT = "InternetRadio/1.0 (cloud.tellevel.radio)";
    private static final int TIMEOUT_MS = 10000;

    private final String baseUrl;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** A request delivers only if this has not changed since it was issued. */
    private final AtomicInteger generation = new AtomicInteger();
    private volatile boolean closed;

    public RadioBrowserClient() {
        this(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
    }

    /** baseUrl without a trailing slash, e.g. "https://all.api.radio-browser.info". */
    public RadioBrowserClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Loads one page of stations ordered by click count; a null or blank query, tags or
     * countryCode is left out of the request.
     */
    public void search(String query, String tags, String countryCode, int offset, int limit,
                       Callback cb) {
        if (closed) {
            return;
        }
        int requestGeneration = generation.get();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        buildUrl(query, tags, countryCode, offset, limit)).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    deliver(requestGeneration, () -> cb.onError("HTTP " + code));
                    return;
                }
                JSONArray array = new JSONArray(readBody(connection));
                List<RadioStation> stations = parse(array);
                // A full page means the next offset may still return stations.
                boolean mayHaveMore = array.length() >= limit;
                deliver(requestGeneration, () -> cb.onResult(stations, mayHaveMore));
            } catch (IOException e) {
                deliver(requestGeneration, () -> cb.onError("Ошибка сети"));
            } catch (JSONException e) {
                deliver(requestGeneration, () -> cb.onError("Некорректный ответ каталога"));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /** Requests already in flight deliver nothing. */
    public void cancelPending() {
        generation.incrementAndGet();
    }

    /** Stops the worker; nothing is delivered afterwards and later searches are ignored. */
    public void close() {
        closed = true;
        executor.shutdownNow();
    }

    private String buildUrl(String query, String tags, String countryCode, int offset, int limit)
            throws IOException {
        StringBuilder url = new StringBuilder(baseUrl).append("/json/stations/search?");
        appendParam(url, "name", query);
        appendParam(url, "tagList", tags);
        appendParam(url, "countrycode", countryCode);
        url.append("offset=").append(offset)
                .append("&limit=").append(limit)
                .append("&hidebroken=true&order=clickcount&reverse=true");
        return url.toString();
    }

    private static void appendParam(StringBuilder url, String key, String value)
            throws IOException {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        url.append(key).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                body.append(buffer, 0, read);
            }
        }
        return body.toString();
    }

    /** Entries whose stream is not http(s) are skipped. */
    private static List<RadioStation> parse(JSONArray array) throws JSONException {
        List<RadioStation> stations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String url = obj.optString("url_resolved", "");
            if (url.isEmpty()) {
                url = obj.optString("url", "");
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                continue;
            }
            stations.add(new RadioStation(
                    obj.optString("name", ""),
                    url,
                    obj.optString("tags", ""),
                    obj.optString("countrycode", ""),
                    obj.optString("country", ""),
                    obj.optString("favicon", ""),
                    obj.optString("stationuuid", ""),
                    obj.optInt("bitrate", 0),
                    obj.optString("codec", "")));
        }
        return stations;
    }

    /** Posts to the main thread, dropping the result if cancelled or closed by then. */
    private void deliver(int requestGeneration, Runnable result) {
        mainHandler.post(() -> {
            if (!closed && requestGeneration == generation.get()) {
                result.run();
            }
        });
    }
}
