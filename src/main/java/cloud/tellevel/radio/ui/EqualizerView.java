package cloud.tellevel.radio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cloud.tellevel.radio.R;

/**
 * Vertical bars in the accent colour that move while active and stand still and low otherwise.
 */
public class EqualizerView extends View {

    static final int BAR_COUNT = 3;
    static final long FRAME_MS = 80;

    /** Bar height as a share of the view height while inactive. */
    private static final float IDLE_LEVEL = 0.25f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private boolean active;
    private float phase;

    /**
     * One animation step. It reposts itself only while active; every post is preceded by
     * removeCallbacks, so at most one step is pending.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            phase += 0.35f;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.primary));
    }

    /** Starts or stops the animation; inactive bars are redrawn at the idle height. */
    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        removeCallbacks(tick);
        if (active) postDelayed(tick, FRAME_MS);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(tick);
        if (active) postDelayed(tick, FRAME_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Bars and the gaps between them share the width equally.
        float barWidth = w / (2 * BAR_COUNT - 1);
        float radius = barWidth / 2f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = IDLE_LEVEL;
            if (active) {
                // Each bar has its own speed and offset, in the range 0.3..1.
                double s = Math.sin(phase * (1f + 0.3f * i) + i * 1.7f);
                level = 0.3f + 0.7f * (float) (0.5 + 0.5 * s);
            }
            float left = i * 2 * barWidth;
            rect.set(left, h - h * level, left + barWidth, h);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
