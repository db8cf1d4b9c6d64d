package cloud.tellevel.radio.catalog;

import static org.junit.Assert.*;

import cloud.tellevel.radio.Host;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioBrowserClientTest {
    static class Got implements RadioBrowserClient.Callback {
        List<RadioStation> stations;
        boolean more;
        String error;
        public void onResult(List<RadioStation> s, boolean m) { stations = s; more = m; }
        public void onError(String e) { error = e; }
        boolean done() { return stations != null || error != null; }
    }

    private static Got run(RadioBrowserClient client, String q, String tags, String cc) {
        Got got = new Got();
        client.search(q, tags, cc, 0, 5, got);
        assertTrue(Host.runUntil(Duration.ofSeconds(10), got::done));
        return got;
    }

    @Test
    public void blankOrNullFiltersAreLeftOutAndShortPageEnds() throws Exception {
        Got got = new Got();
        new RadioBrowserClient(Host.stub()).search("  ", " ", null, 0, 100, got);
        assertTrue(Host.runUntil(Duration.ofSeconds(10), got::done));
        assertEquals(60, got.stations.size());
        assertFalse(got.more);
    }

    @Test
    public void fullPageMayHaveMoreAndTagsAreEncoded() throws Exception {
        Got got = run(new RadioBrowserClient(Host.stub()), null, "easy listening", null);
        assertEquals(5, got.stations.size());
        assertTrue(got.more);
        for (RadioStation s : got.stations) assertTrue(s.tags, s.tags.contains("easy listening"));
    }

    @Test
    public void errorStatusIsReported() throws Exception {
        assertEquals("HTTP 404", run(new RadioBrowserClient(Host.stub() + "/nope"), null, null, null).error);
    }

    @Test
    public void cancelPendingDropsEarlierRequests() throws Exception {
        RadioBrowserClient client = new RadioBrowserClient(Host.stub());
        Got stale = new Got();
        client.search(null, null, null, 0, 5, stale);
        client.cancelPending();
        assertNotNull(run(client, null, null, "DE").stations); // one worker: the stale reply came first
        assertFalse(stale.done());
    }

    @Test
    public void closeStopsDelivery() throws Exception {
        RadioBrowserClient client = new RadioBrowserClient(Host.stub());
        Got got = new Got();
        client.search(null, null, null, 0, 5, got);
        client.close();
        client.search(null, null, null, 0, 5, got);
        assertFalse(Host.runUntil(Duration.ofSeconds(2), got::done));
    }
}
