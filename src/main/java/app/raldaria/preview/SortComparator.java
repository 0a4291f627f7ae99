/*
 * One Comparator class serves sorts across the app, and each kind fixes the element type it
 * expects: mint holdings, map entries, JSON objects, Book positions or Object arrays. It keeps no
 * state beyond kind, so one instance per kind can be reused for any number of sorts.
 */
package app.raldaria.preview;

import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

// kind selects which comparison compare() delegates to.
public final class SortComparator implements Comparator {
    /**
     * Using a comparator of one kind on a list of a different element type throws
     * ClassCastException during the sort.
     */
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final int compare(Object a, Object b) {
        // Each case returns the helper's result unchanged, so sort direction and tie handling come
        // from that helper. For example, kinds 0 and 1 both compare MintHolding values, but kind 1
        // uses the by-USD helper.
        switch (kind) {
            case 0:
                return SmartMoney.compareHoldings((SmartMoney.MintHolding) a, (SmartMoney.MintHolding) b);
            case 1:
                return SmartMoney.compareHoldingsByUsd((SmartMoney.MintHolding) a, (SmartMoney.MintHolding) b);
            case 2:
                return Social.compareByPnl((Map.Entry) a, (Map.Entry) b);
            case 3:
                return Sync.compareByBlockTime((JSONObject) a, (JSONObject) b);
            case 4:
                return Widget.compareByWorth((Book.Pos) a, (Book.Pos) b);
            case 5:
                return Xray.compareRows((Object[]) a, (Object[]) b);
            case 6:
                return MainActivity.rememberCompare((JSONObject) a, (JSONObject) b);
            case 7:
                return MainActivity.journalCompareOrder((Object[]) a, (Object[]) b);
            case 8:
                return MainActivity.journalCompareSecond((Object[]) a, (Object[]) b);
            case 9:
                return MainActivity.compareJournal((Object[]) a, (Object[]) b);
            case 10:
                return MainActivity.journalCompare((Object[]) a, (Object[]) b);
            case 11:
                return MainActivity.fillJournalCompare((Object[]) a, (Object[]) b);
            case 12:
                return MainActivity.compareCopyRows((JSONObject) a, (JSONObject) b);
            // Kind 13, or any value without its own case, compares Object arrays with
            // sortHeldCompare.
            default:
                return MainActivity.sortHeldCompare((Object[]) a, (Object[]) b);
        }
    }
}
