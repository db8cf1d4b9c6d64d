package cloud.tellevel.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void monogramShowsInitialsInAColourKeptPerStation() {
        assertEquals("ЛF", MonogramView.initials("Лидер FM 94.3"));
        assertEquals("М", MonogramView.initials("Монте-Карло"));
        assertEquals("FB", MonogramView.initials("- foo bar baz"));
        assertEquals(MonogramView.FALLBACK, MonogramView.initials(" -- "));
        assertEquals(MonogramView.colorFor("http://a/1"), MonogramView.colorFor("http://a/1"));
        assertNotEquals(MonogramView.colorFor("http://a/1"), MonogramView.colorFor("http://a/2"));
    }

    @Test
    public void equalizerMovesOnlyWhileActiveAndAttached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        EqualizerView view = new EqualizerView(activity, null);
        root.addView(view);
        ShadowView shadow = shadowOf(view);

        view.setActive(true);
        assertTrue(invalidatedWithin(shadow));
        view.setActive(false);
        assertFalse(invalidatedWithin(shadow));
        view.setActive(true);
        root.removeView(view);
        assertFalse(invalidatedWithin(shadow));
    }

    private static boolean invalidatedWithin(ShadowView shadow) {
        shadowOf(Looper.getMainLooper()).idle();
        shadow.clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadow.wasInvalidated();
    }
}
