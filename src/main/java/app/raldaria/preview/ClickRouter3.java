/*
 * Routes a view click to one of twenty-nine static handlers in several classes, chosen by the
 * integer type given at construction. The three Object fields hold whatever that handler needs.
 * They are cast to its parameter types only when the click arrives, so a wrong pairing of type and
 * arguments throws a ClassCastException on tap, not when the listener is built. The clicked View
 * is always passed on as each handler's last argument.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Instances are immutable, so one listener can be attached to several views and every click
 * repeats the same call with the same captured values.
 */
public final class ClickRouter3 implements View.OnClickListener {
    public final int type;
    /**
     * Typed Object rather than MainActivity because cases 7 and 8 store a Launch here and cases
     * 19, 20 and 22 store an int[].
     */
    public final Object activity;
    public final Object view;
    public final Object row;

    public ClickRouter3(int type, MainActivity activity, Object view, Object row) {
        this.type = type; this.activity = activity; this.view = view; this.row = row;
    }
    /**
     * Takes row before a String view but stores the same four fields as the other constructors, so
     * only the argument order differs.
     */
    public ClickRouter3(int type, MainActivity activity, Object row, String view) {
        this.type = type; this.activity = activity; this.view = view; this.row = row;
    }
    /**
     * Lets callers pass an EditText view without a cast, as cases 5, 17 and 23 expect.
     */
    public ClickRouter3(EditText view, Object row, MainActivity activity, int type) {
        this.type = type; this.activity = activity; this.view = view; this.row = row;
    }
    /**
     * The only constructor that accepts a first value that is not a MainActivity, which the Launch
     * and int[] cases need. For example, new ClickRouter3(counter, list, steps, 19) reaches
     * ShareMore.stepNextClosed with counter cast to int[].
     */
    public ClickRouter3(Object activity, Object view, Object row, int type) {
        this.type = type; this.activity = activity; this.view = view; this.row = row;
    }
    @Override
    public void onClick(View unused) {
        switch (type) {
            case 0: AppFeel.openViewedGroup((MainActivity) activity, (String) view, (CodedCallback) row, unused); break;
            case 1: AppFeel.openOfferCoin(((LayoutRunnable2) view), (MainActivity) activity, (Coin) row, unused); break;
            case 2: Creators.onUnwatchClick((MainActivity) activity, (String) view, (Runnable) row, unused); break;
            case 3: Discipline.pickRule((MainActivity) activity, (Object[]) view, (LinearLayout) row, unused); break;
            case 4: Drawings.onHideClick((Look.AxisChart) view, ((MainActivity) activity), (Runnable[]) row, unused); break;
            case 5: Extras.saveFlash(((EditText) view), ((String[]) row), (MainActivity) activity, unused); break;
            case 6: Filters.resetFilters((MainActivity) activity, (Runnable[]) view, (Runnable) row, unused); break;
            case 7: Launch.openMintFeed(((Launch) activity), (String) view, (String) row, unused); break;
            case 8: Launch.openMintFromRow((Launch) activity, (String) view, ((JSONObject) row), unused); break;
            case 9: MainActivity.runBoardRow((MainActivity) activity, (FrameLayout) view, (Coin) row, unused); break;
            case 10: MainActivity.orderFiredTap((MainActivity) activity, (JSONObject) view, (Coin) row, unused); break;
            case 11: MainActivity.openCoinChartClick((MainActivity) activity, (Look.AxisChart) view, (BundleTask) row, unused); break;
            case 12: MainActivity.openCoinCoin((MainActivity) activity, (Coin) view, (TaskRunnable) row, unused); break;
            case 13: MainActivity.tradeSheetClick((MainActivity) activity, (Coin) view, (ArgsTask) row, unused); break;
            case 14: MainActivity.flashButtonTap((MainActivity) activity, (Coin) view, ((TextView) row), unused); break;
            case 15: MainActivity.ProfileView.onHeaderButton(((MainActivity.ProfileView) row), (String) view, (MainActivity) activity, unused); break;
            case 16: Month.savePictureAction(((Month.Data) row), (String) view, (MainActivity) activity, unused); break;
            case 17: Owned.saveBrand(((EditText) view), ((EditText) row), (MainActivity) activity, unused); break;
            case 18: Replay.toggleCandles(((Replay.Line) view), (MainActivity) activity, ((TextView) row), unused); break;
            // Cases 19 and 20 differ in the cast of view: case 19 accepts any List, but case 20
            // casts to ArrayList and needs an ArrayList instance.
            case 19: ShareMore.stepNextClosed((int[]) activity, (List) view, ((Runnable[]) row), unused); break;
            case 20: ShareMore.stepNextTrade((int[]) activity, (ArrayList) view, (Runnable[]) row, unused); break;
            case 21: Themes.onChoiceClick((MainActivity) activity, (IntConsumer) view, (int[]) row, unused); break;
            case 22: Tour.onNextClick((int[]) activity, (FrameTask) view, (TileRunnable) row, unused); break;
            case 23: Xray.pasteAddress((MainActivity) activity, (EditText) view, (Runnable[]) row, unused); break;
            case 24: MainActivity.paintRecentTap((MainActivity) activity, (String) view, (CodedCallback) row, unused); break;
            case 25: MainActivity.runFillAlertsSave((MainActivity) activity, (SharedPreferences) view, ((ViewRunnable) row), unused); break;
            case 26: MainActivity.fillJournalTotals((MainActivity) activity, (String[]) view, ((TextView) row), unused); break;
            case 27: MainActivity.ticketClick((MainActivity) activity, (boolean[]) view, ((EditText) row), unused); break;
            // Any type outside 0 to 27, including negative values, lands here, so an unexpected
            // type still calls venueRowClick and casts view to String and row to ArrayList.
            default: MainActivity.venueRowClick((MainActivity) activity, (String) view, (ArrayList) row, unused); break;
        }
    }
}
