/*
 * Fixed integer identifiers kept as named constants for three icons.
 */
package drawables;

public final class DrawableResourceIds {
    public static final int iconPrimary = 2131230925;
    public static final int iconSecondary = 2131231131;
    public static final int iconTertiary = 2131231221;
}
