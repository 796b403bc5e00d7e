/*
 * Output holder that TextScaler.fitTextAndMeasure fills with the chosen size and height share.
 */
package app.tracking;

public class FittedTextResult {
    public float fittedTextSize = 0.0f;
    public float heightRatio = 0.0f;
}
