/*
 * Holds an int index, a kind and two object slots. On run it casts the slots to the types its kind
 * expects and calls one static helper with them and the index. The four constructors differ only
 * in which slot receives which parameter and whether kind is fixed. The caller must therefore
 * match the constructor to the branch it wants.
 */
package app.raldaria.preview;

import android.view.KeyEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

public final class DeferredRunner implements Runnable {
    public final int kind;
    public final int index;
    public final Object value;
    public final Object extra;

    /**
     * Kind is the second parameter here and extra must be a String, so this form fits only
     * branches whose extra is a String, such as 4 and the default.
     */
    public DeferredRunner(int index, int kind, Object value, String extra) {
        this.kind = kind;
        this.index = index;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Fixes kind at 2. The int array becomes value and the chart becomes extra, as case 2 casts
     * them.
     */
    public DeferredRunner(int index, int[] value, Look.AxisChart extra) {
        this.kind = 2;
        this.index = index;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Fixes kind at 5, with the TextView in extra and the text in value, the layout Picks.sentText
     * is called with.
     */
    public DeferredRunner(TextView extra, CharSequence value, int index) {
        this.kind = 5;
        this.extra = extra;
        this.value = value;
        this.index = index;
    }

    /**
     * General form with kind last. Extra is typed KeyEvent.Callback, so either a view or an
     * activity fits.
     */
    public DeferredRunner(Object value, KeyEvent.Callback extra, int index, int kind) {
        this.kind = kind;
        this.value = value;
        this.extra = extra;
        this.index = index;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                 android.content.SharedPreferences prefs = (android.content.SharedPreferences) value;
                 TextView view = (TextView) extra;
                 Extras.showScore(prefs, view, index);
                 break;
            case 1:
                 String mintOrUrl = (String) value;
                 ImageView target = (ImageView) extra;
                 Img.applyMintedPic(mintOrUrl, target, index);
                 break;
            case 2:
                 int[] ranked = (int[]) value;
                 Look.AxisChart axisChart = (Look.AxisChart) extra;
                 MainActivity.runOpenCoin(index, ranked, axisChart);
                 break;
            case 3:
                 Month.Grid grid = (Month.Grid) value;
                 MainActivity ma = (MainActivity) extra;
                 Month.toggleNoteMarker(ma, grid, index);
                 break;
            case 4:
                 Net.Coded failure = (Net.Coded) value;
                 String message = (String) extra;
                 Net.notifyCoded(failure, index, message);
                 break;
            case 5:
                 TextView textView = (TextView) extra;
                 CharSequence text = (CharSequence) value;
                 Picks.sentText(textView, text, index);
                 break;
            case 6:
                 MainActivity act = (MainActivity) value;
                 HorizontalScrollView boardScroll = (HorizontalScrollView) extra;
                 MainActivity.openCoinScroll(act, boardScroll, index);
                 break;
            // Kind 7 and any unlisted value arrive here, expecting a MainActivity in value and a
            // String in extra.
            default:
                 MainActivity activity = (MainActivity) value;
                 String wantedFeed = (String) extra;
                 MainActivity.keepBoardNow(activity, index, wantedFeed);
                 break;
        }
    }
}
