package main;

/**
 * The texts of TextStrings under the names the screens read.
 */
public final class Text implements TextStrings {
    public static final String[] labels = LABELS;
    public static final String[] softKeyLabels = SOFT_KEYS;
    public static final String[][] helpPages = HELP;
    public static final String[] aboutLines = ABOUT;
    public static final String[] bossWords = BOSS_WORDS;
}
