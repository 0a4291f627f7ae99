/*
 * Holds per-style sizing tables, one row per style, and resolves each requested size against the
 * style chosen in PICK. Every accessor reads the shared static PICK on each call, so changing PICK
 * changes all later results. PICK must stay within 0..9, because every table has ten rows.
 */
package app.raldaria.preview;

/** 各版面風格的字級、列距、圖示、按鈕與圓角規格，依 PICK 取用。 */
final class Rules {
    private Rules() {}

    /**
     * Row order here matches the row order of every table below, so index i names the style that
     * PICK=i selects.
     */
    static final String[] NAMES = {
            "TradingView", "Fomo", "My rulebook", "Dense pro", "Big and clear",
            "Cards", "Light and airy", "Numbers first", "Sharp terminal", "Soft and round"};
    // 每個風格六階字級，由大到小；text() 依原字級門檻 26/19/16/14/12 取用
    static final float[][] TEXT = {
            {24, 18, 15, 14.5f, 12.5f, 11},
            {32, 22, 17, 16, 13.5f, 12},
            {28, 20, 16, 15, 13, 11.5f},
            {22, 17, 14, 13.5f, 12, 10.5f},
            {34, 24, 18, 17, 14, 12.5f},
            {28, 20, 16, 15, 13, 11.5f},
            {32, 20, 16, 15.5f, 13, 11.5f},
            {30, 19, 15, 14.5f, 12.5f, 11},
            {26, 18, 14, 14, 12, 10.5f},
            {30, 21, 17, 15.5f, 13, 12},
    };
    // 各風格列距
    static final int[] ROW = {
            52, 66, 56, 46, 70, 60, 62, 56, 50, 62};
    // 各風格圖示大小
    static final int[] PIC = {
            32, 44, 36, 26, 48, 36, 40, 30, 30, 42};
    // 各風格邊距
    static final int[] EDGE = {
            14, 18, 16, 12, 18, 12, 20, 16, 14, 18};
    // 各風格按鈕大小
    static final int[] BTN = {
            30, 36, 32, 26, 38, 32, 32, 30, 28, 36};
    // 各風格圓角：{小, 大}，見 corner()
    static final int[][] CORNER = {
            {6, 12}, {12, 20}, {8, 14}, {4, 8}, {10, 18}, {8, 14}, {10, 16}, {6, 12}, {2, 4}, {16, 24},
    };

    // 目前選用的風格索引
    static int PICK = 0;
    /**
     * Like the other accessors, this indexes its table directly, so a PICK outside 0..9 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int row() {
        return ROW[PICK];
    }

    public static int pic() {
        return PIC[PICK];
    }

    public static int edge() {
        return EDGE[PICK];
    }

    public static int btn() {
        return BTN[PICK];
    }

    // 0.5 以下或 100 以上原樣回傳；其餘 9 以下用小圓角，否則用大圓角
    public static float corner(float k) {
        // With PICK 0, k=8 gives 6 and k=12 gives 12, while k=0.5 or k=120 come back unchanged.
        // The int table value is widened to float.
        return (k <= 0.5f || k >= 100) ? k : (k <= 9 ? Rules.CORNER[Rules.PICK][0] : Rules.CORNER[Rules.PICK][1]);
    }

    /** 依原字級落在哪一階，回傳目前風格對應的字級。 */
    public static float text(float c) {
        float[] t = TEXT[PICK];
        // Thresholds are checked from the top down, so c=20 fails 26 and passes 19, giving t[1]:
        // 18 for PICK 0 or 22 for PICK 1. Anything below 12, including negatives, gets t[5].
        return c >= 26 ? t[0]
                : c >= 19 ? t[1]
                        : c >= 16 ? t[2]
                                : c >= 14 ? t[3]
                                        : c >= 12 ? t[4] : t[5];
    }

    /** 粗細：非 hero 一律 400；hero 字級 19 以上 600，否則 500。 */
    public static int weight(float sp, boolean hero) {
        return hero ? (sp >= 19 ? 600 : 500) : 400;
    }
}
