package main;

/**
 * The texts of TextStrings under the names the screens read.
 */
public final class Text implements TextStrings {
    public static final String[] labels = LABELS;
    public static final String[] softKeyLabels = PARTS;
    public static final String[][] helpPages = HELP;
    public static final String[] creditLines = STOP;
    // the last boss's words
    public static final String[] endingLines = CHITCHAT;
}
