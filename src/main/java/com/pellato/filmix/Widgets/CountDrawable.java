/*
 * Draws a count badge sized from its bounds and its text. setCount stores the text and asks for a
 * redraw, and draw works out the circle again each time from the current bounds.
 */
package com.pellato.filmix.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import ru.talrolor.kino.hd.R;

/**
 * The unread-count badge: a filled circle with the count in the top right corner of its bounds.
 * Nothing is drawn for "0" or an empty count.
 */
public class CountDrawable extends Drawable {
    private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String count = "";

    public CountDrawable(Context context) {
        badge.setColor(ContextCompat.getColor(context, R.color.count_badge_background));
        text.setColor(ContextCompat.getColor(context, R.color.count_badge_text));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(context.getResources().getDimension(R.dimen.count_badge_text_size));
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * count must not be null, since draw calls isEmpty on it.
     */
    public void setCount(String count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (count.isEmpty() || count.equals("0")) {
            return;
        }
        Rect bounds = getBounds();
        text.getTextBounds(count, 0, count.length(), textBounds);
        // The radius is a quarter of the larger side, or half the text width plus 2 pixels if that
        // is bigger. For example, 48x48 bounds and a text 10 px wide give max(12, 7) = 12, so the
        // circle touches the top and right edges.
        float radius = Math.max(Math.max(bounds.width(), bounds.height()) / 4f, textBounds.width() / 2f + 2);
        float x = bounds.right - radius;
        float y = bounds.top + radius;
        canvas.drawCircle(x, y, radius, badge);
        // The CENTER alignment centres the text horizontally on x. Adding half the measured text
        // height to the circle's centre puts the baseline where the digits sit about mid-circle.
        canvas.drawText(count, x, y + textBounds.height() / 2f, text);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
