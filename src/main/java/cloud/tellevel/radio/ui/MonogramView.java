package cloud.tellevel.radio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Objects;

/**
 * A station badge: a rounded rectangle coloured by the seed with the label's initials on top.
 */
public class MonogramView extends View {

    /** Fixed, so one seed keeps its colour across launches. */
    static final int[] PALETTE = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA,
            0xFFFB8C00, 0xFF00897B, 0xFF3949AB, 0xFFD81B60
    };

    static final String FALLBACK = "•";

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private String seed;
    private String label;
    private String initials = FALLBACK;

    public MonogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(colorFor(null));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The seed, usually the station URL, picks the background colour. */
    public void setSeed(String seed) {
        if (Objects.equals(this.seed, seed)) return;
        this.seed = seed;
        bgPaint.setColor(colorFor(seed));
        invalidate();
    }

    /** The label, usually the station name, gives the initials. */
    public void setLabel(String label) {
        if (Objects.equals(this.label, label)) return;
        this.label = label;
        initials = initials(label);
        invalidate();
    }

    /**
     * The first letter or digit of each of the first two words that have one, upper-cased.
     * FALLBACK when the label has no letters or digits.
     */
    static String initials(String label) {
        if (label == null) return FALLBACK;
        StringBuilder sb = new StringBuilder(2);
        for (String word : label.trim().split("\\s+")) {
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    sb.append(Character.toUpperCase(c));
                    break;
                }
            }
            if (sb.length() == 2) break;
        }
        return sb.length() == 0 ? FALLBACK : sb.toString();
    }

    /** A palette entry chosen by the seed's String.hashCode; a null seed counts as "". */
    static int colorFor(String seed) {
        int hash = seed == null ? 0 : seed.hashCode();
        return PALETTE[(hash & 0x7fffffff) % PALETTE.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h);
        float radius = size * 0.25f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);

        textPaint.setTextSize(size * 0.4f);
        // Centres the text vertically: ascent is negative, descent positive.
        float y = h / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(initials, w / 2f, y, textPaint);
    }
}
