/*
 * Adapts three MainActivity filter checks to java.util.function.Predicate. The mode chooses the
 * check, and rule holds that check's fixed argument, whose type depends on the mode.
 */
package app.raldaria.preview;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class FilterPredicate implements Predicate {
    public final int mode; public final Object rule;
    public FilterPredicate(int mode, Object rule) {
        this.mode = mode; this.rule = rule; }
    /**
     * The casts are unchecked until this point. Mode 0 needs a List rule and Coin items, mode 1 a
     * String rule and JSONObject items, and any other mode a MainActivity rule and String items. A
     * mismatch throws ClassCastException during test.
     */
    @Override public final boolean test(Object item) {
        switch (mode) {
            case 0: return MainActivity.paintTrenchesFilter((List) rule, (Coin) item);
            case 1: return MainActivity.paintCopyMatch((String) rule, (JSONObject) item);
            default: return MainActivity.loadMineFilter((MainActivity) rule, (String) item); } } }
