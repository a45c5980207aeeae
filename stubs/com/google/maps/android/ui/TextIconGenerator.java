// Stand-in for android-maps-utils (modified): com.google.maps.android.ui.TextIconGenerator, draws
// a text (one or more lines) on a rounded bubble into a bitmap. Styles: 2 white, 4 blue,
// 8 dark; others white.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class TextIconGenerator {
    private final float mDensity;
    private final float mScaledDensity;
    private int mStyle;
    private int mTextSize = 15;
    private int mAlpha = 255;
    private int mPadLeft, mPadTop, mPadRight, mPadBottom;
    private String mText;

    public TextIconGenerator(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setStyle(int style) {
        mStyle = style;
    }

    /** Text size in sp. */
    public void setTextSize(int size) {
        mTextSize = size;
    }

    public int getTextSize() {
        return mTextSize;
    }

    /** Opacity of the whole icon, 0-255. */
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    /** Padding in pixels between the bubble's edge and the text. */
    public void setContentPadding(int left, int top, int right, int bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    /** The text of the last icon made. */
    public String getText() {
        return mText;
    }

    public Bitmap makeIcon(String text) {
        if (text == null) return null;
        mText = text;
        // Styles 3, 5, 6 and 7, which the library draws red, green, purple and orange, come out
        // white in this stub.
        int bg = mStyle == 4 ? 0xFF1E88E5 : mStyle == 8 ? 0xCC303030 : Color.WHITE;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(mTextSize * mScaledDensity);
        paint.setColor(bg == Color.WHITE ? Color.BLACK : Color.WHITE);
        paint.setAlpha(mAlpha);
        String[] lines = text.split("\n", -1);
        float width = 0;
        for (String line : lines) width = Math.max(width, paint.measureText(line));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float margin = 3 * mDensity;
        int w = (int) Math.ceil(width + 2 * margin) + mPadLeft + mPadRight;
        int h = (int) Math.ceil(lineHeight * lines.length + 2 * margin) + mPadTop + mPadBottom;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
        back.setColor(bg);
        back.setAlpha(Color.alpha(bg) * mAlpha / 255);
        // The background is a plain rounded rectangle with no pointer, unlike the library's
        // speech-bubble shape.
        canvas.drawRoundRect(new RectF(0, 0, w, h), margin, margin, back);
        float y = mPadTop + margin - fm.ascent;
        for (String line : lines) {
            canvas.drawText(line, mPadLeft + margin, y, paint);
            y += lineHeight;
        }
        return bitmap;
    }
}
