/*
 * Picks a text size so a string fits a given fraction of the screen width and height, using screen
 * dimensions set through getInstance or the setters, which must run before any fitting call.
 */
package app.tracking;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextScaler {
    private static TextScaler instance;
    private int screenHeight;
    private int screenWidth;

    private TextScaler() {
    }

    public static TextScaler getInstance(int width, int height) {
        if (instance == null) {
            instance = new TextScaler();
        }
        instance.setScreenHeight(height);
        instance.setScreenWidth(width);
        return instance;
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    public void setScreenWidth(int width) {
        screenWidth = width;
    }

    public void fitText(Paint textPaint, float widthRatio, float heightRatio, String _text) {
        textPaint.setTextSize(25.0f);
        Rect bounds = new Rect();
        textPaint.getTextBounds(_text, 0, _text.length(), bounds);
        // Measures at size 25 and scales linearly; e.g. a string 100 px wide and 20 px tall, with
        // ratios 0.5 and 0.1 on a 1000 by 2000 screen, gives min(125, 250) = 125.
        float fittedTextSize = Math.min(((25.0f * widthRatio) * screenWidth) / bounds.width(), ((25.0f * heightRatio) * screenHeight) / bounds.height());
        textPaint.setTextSize(fittedTextSize);
    }

    public void fitTextAndMeasure(Paint textPaint, float widthRatio, float heightRatio, String _text, FittedTextResult result) {
        textPaint.setTextSize(40.0f);
        Rect bounds = new Rect();
        textPaint.getTextBounds(_text, 0, _text.length(), bounds);
        float fittedTextSize = Math.min(((40.0f * widthRatio) * screenWidth) / bounds.width(), ((40.0f * heightRatio) * screenHeight) / bounds.height());
        textPaint.setTextSize(fittedTextSize);
        // Remeasuring at the final size gives the real height, reported as a share of screen
        // height.
        textPaint.getTextBounds(_text, 0, _text.length(), bounds);
        result.fittedTextSize = fittedTextSize;
        result.heightRatio = ((float) bounds.height()) / screenHeight;
    }
}
