/*
 * Adapts two static MainActivity comparisons to a Comparator over string keys, so a sort can hand
 * the map along with each pair of keys.
 */
package app.raldaria.preview;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders two keys of a map through one of two MainActivity comparisons: mode 0 uses
 * nearestAboveKey, any other mode uses runCompareSheet.
 */
public final class MapKeyComparator implements Comparator<String> {
    public final int mode;
    public final Map map;
    public MapKeyComparator(Map m, int mode) { this.mode = mode; map = m; }
    @Override public int compare(String a, String b) {
        // The sign of the result comes entirely from the chosen MainActivity method.
        return mode == 0 ? MainActivity.nearestAboveKey(map, a, b)
                : MainActivity.runCompareSheet(map, a, b);
    }
}
