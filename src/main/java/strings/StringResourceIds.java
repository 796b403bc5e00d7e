/*
 * Fixed integer identifiers kept as named constants for a hint and a label.
 */
package strings;

public final class StringResourceIds {
    public static final int hintId = 2131296286;
    public static final int labelId = 2131296259;
}
