/*
 * Carries the shared state of a live watch screen into two callbacks: views, three layouts, a maps
 * array, a times array and several lists. got(JSONObject) expects the first constructor's layout
 * and passes everything, plus the JSON, to LiveWatch.onWallet. got(int, String) expects the second
 * constructor's layout and passes everything, plus a code and text, to LiveWatch.onAddress. The
 * fields extra, map and extraMap are loosely typed because the two constructors store different
 * types in them. Each callback casts them back to what its matching constructor stored.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LiveWatchHandler implements Chain.Holdings, Net.Coded {
    public final TextView view;
    public final LinearLayout container;
    public final Serializable extra;
    public final Object map;
    public final Map[] maps;
    public final List list;
    /**
     * Kept by reference, not copied, so elements written by either handler are seen by every
     * holder of the same array.
     */
    public final long[] times;
    public final MainActivity activity;
    public final LinearLayout top;
    public final LinearLayout middle;
    public final LinearLayout bottom;
    public final Object extraMap;

    public LiveWatchHandler(TextView view, LinearLayout container, Runnable[] runnables, List entries, Map[] maps, List list, long[] times, MainActivity activity, LinearLayout top, LinearLayout middle, LinearLayout bottom, Map extras) {
        this.view = view;
        this.container = container;
        this.extra = runnables;
        this.map = entries;
        this.maps = maps;
        this.list = list;
        this.times = times;
        this.activity = activity;
        this.top = top;
        this.middle = middle;
        this.bottom = bottom;
        this.extraMap = extras;
    }

    @Override
    public void got(int i, String str) {
        // These casts match the second constructor's String, HashMap and two ArrayList parameters.
        String text = (String) this.extra;
        HashMap entries = (HashMap) this.map;
        ArrayList rows = (ArrayList) this.list;
        ArrayList extras = (ArrayList) this.extraMap;
        LiveWatch.onAddress(view, text, container, times, entries, rows, maps, extras, activity, top, middle, bottom, i, str);
    }

    public LiveWatchHandler(TextView view, String text, LinearLayout container, long[] times, HashMap entries, ArrayList rows, Map[] maps, ArrayList extras, MainActivity activity, LinearLayout top, LinearLayout middle, LinearLayout bottom) {
        this.view = view;
        this.extra = text;
        this.container = container;
        this.times = times;
        this.map = entries;
        this.list = rows;
        this.maps = maps;
        this.extraMap = extras;
        this.activity = activity;
        this.top = top;
        this.middle = middle;
        this.bottom = bottom;
    }

    @Override
    public void got(JSONObject json) {
        LiveWatch.onWallet(view, container, (Runnable[]) this.extra, (List) this.map, this.maps, this.list, times, this.activity, top, middle, this.bottom, (Map) this.extraMap, json);
    }
}
