/*
 * Packs up to four arguments and a selector into a Runnable, so that a later run() can call one of
 * many static handlers with them, for example after being posted to a UI thread or an executor.
 * Each constructor decides which argument goes into which of the four Object fields. run() then
 * casts them back in the order the chosen handler expects, and the field names do not describe
 * what each kind stores. The only contract is that a constructor's argument order matches the case
 * in run(), so a mismatch shows up as a ClassCastException when the task runs, not when it is
 * built.
 */
package app.raldaria.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Deferred four-argument call; kind selects which call run() makes.
public final class ArgsTask implements Runnable {
    /**
     * Read only by run(). Values 0 through 28 each pick a named case, and any other value falls to
     * the Picks.applySelection default.
     */
    public final int kind;
    /**
     * The four Object slots are final, so a task cannot change once built. What they hold depends
     * on kind: layout holds a byte array for kind 16 and a Month.Data for kind 26.
     */
    public final Object layout;
    public final Object value;
    public final Object extra;
    public final Object owner;

    /**
     * Always builds a kind 28 task, whose run() passes layout, value, extra and owner to
     * PagesGrid.fill in that order.
     */
    public ArgsTask(LinearLayout layout, EditText value, ArrayList extra, MainActivity owner) {
        this.kind = 28;
        this.layout = layout;
        this.value = value;
        this.extra = extra;
        this.owner = owner;
    }

    /**
     * The caller supplies kind. This parameter order differs from the other generic constructors,
     * so each argument must be placed where the case for that kind reads it.
     */
    public ArgsTask(LinearLayout layout, MainActivity owner, Object value, Object extra, int kind) {
        this.kind = kind;
        this.layout = layout;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Here the third argument becomes owner and the fourth becomes extra. Kind 10 reads owner as a
     * ListRunnable and kind 12 reads it as a String array.
     */
    public ArgsTask(LinearLayout layout, Object value, Object owner, Object extra, int kind) {
        this.kind = kind;
        this.layout = layout;
        this.value = value;
        this.owner = owner;
        this.extra = extra;
    }

    /**
     * Always kind 16. The byte array is kept in layout, the bitmap in extra and the name in value,
     * which is where case 16 reads them back for Launch.pickedImage.
     */
    public ArgsTask(Launch owner, byte[] bytes, Bitmap bmp, String name) {
        this.kind = 16;
        this.owner = owner;
        this.layout = bytes;
        this.extra = bmp;
        this.value = name;
    }

    /**
     * Uses the same slot assignment as the fully generic constructor, but owner is typed as
     * MainActivity, for kinds whose handler takes the activity.
     */
    public ArgsTask(MainActivity owner, Object value, Object layout, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.layout = layout;
        this.extra = extra;
    }

    /**
     * Layout comes second and value third, the reverse of the constructor above, so pick whichever
     * one matches the order at the call site.
     */
    public ArgsTask(MainActivity owner, Object layout, Object value, Object extra, int kind, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.layout = layout;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Matches the argument shape of kinds 24 and 25, where value is a String or a byte array,
     * layout and extra are the two TextViews, and owner is the activity.
     */
    public ArgsTask(Serializable value, TextView layout, TextView extra, MainActivity owner, int kind) {
        this.kind = kind;
        this.value = value;
        this.layout = layout;
        this.extra = extra;
        this.owner = owner;
    }

    /**
     * Fully untyped form, so every type check is deferred to the casts in run().
     */
    public ArgsTask(Object value, Object owner, Object layout, Object extra, int kind) {
        this.kind = kind;
        this.value = value;
        this.owner = owner;
        this.layout = layout;
        this.extra = extra;
    }

    /**
     * Always kind 1. The arguments are stored for Account.writeJournal, which receives them in
     * this same order.
     */
    public ArgsTask(StringBuilder extra, String value, LinearLayout layout, MainActivity owner) {
        this.kind = 1;
        this.extra = extra;
        this.value = value;
        this.layout = layout;
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
        // Each case casts the slots back and calls one static handler. Nothing is returned, and
        // any exception from the handler propagates out of run().
        switch (kind) {
            case 0:
                Account.fillRows((String) value, (MainActivity) owner, (LinearLayout) layout, (String[][]) extra);
                break;
            case 1:
                Account.writeJournal((StringBuilder) extra, (String) value, (LinearLayout) layout, (MainActivity) owner);
                break;
            case 2:
                // Kind 2 carries two boolean arrays, one in value and one in owner. They are
                // passed by reference, so changes the handler makes to them are visible to whoever
                // else holds the same arrays.
                BarStyle.runHold((boolean[]) value, (boolean[]) owner, (View) layout, (Runnable) extra);
                break;
            case 3:
                BoardMore.fillStats((Coin) value, (TextView) owner, (TextView) layout, (TextView) extra);
                break;
            case 4:
                CardWeb.Bridge.startShare((String) value, (String) owner, (String) layout, (String) extra);
                break;
            case 5:
                Chain.finishOne((int[]) value, (Chain.Got) owner, (double[]) layout, (String[]) extra);
                break;
            case 6:
                Compare.fetchAll((MainActivity) owner, (List) value, (List) layout, (MainActivity.Coins) extra);
                break;
            case 7:
                // Here extra is itself an ArgsTask, so one deferred call can carry another one to
                // be passed along.
                CopyMore.fillSizePicks((LinearLayout) layout, (JSONObject) value, (MainActivity) owner, (ArgsTask) extra);
                break;
            case 8:
                CopyMore.saveAndRun((MainActivity) owner, (String) value, (JSONObject) layout, (Runnable) extra);
                break;
            case 9:
                Dm.pollList((LinearLayout) layout, (MainActivity) owner, (LinearLayout) value, (Runnable[]) extra);
                break;
            case 10:
                Dm.pollTalk((LinearLayout) layout, (Runnable) value, (ListRunnable) owner, (Runnable[]) extra);
                break;
            case 11:
                ExitLab.loadPrices((MainActivity) owner, (LinearLayout) layout, (Map) extra, (List) value);
                break;
            case 12:
                Faces.applyDecorations((CharSequence) value, (String[]) owner, (String[]) layout, (TextView) extra);
                break;
            case 13:
                Filters.saveField((MainActivity) owner, (String) value, (EditText) layout, (Runnable) extra);
                break;
            case 14:
                Filters.fillSheet((LinearLayout) layout, (MainActivity) owner, (Runnable[]) value, (Runnable) extra);
                break;
            case 15:
                Img.showBitmapOrRunFallback((String) value, (ImageView) owner, (Bitmap) layout, (Runnable) extra);
                break;
            case 16:
                Launch.pickedImage((Launch) owner, (byte[]) layout, (Bitmap) extra, (String) value);
                break;
            case 17:
                // Kind 17 reads owner as a Live.Quote array and extra as a RunnableArrayTask. No
                // constructor types these explicitly, so such tasks are built through the
                // Object-typed constructors.
                MainActivity.realSheetShow((LinearLayout) layout, (boolean[]) value, (Live.Quote[]) owner, (RunnableArrayTask) extra);
                break;
            case 18:
                MainActivity.openCoinStrings((MainActivity) owner, (String[]) value, (TextView) layout, (Look.AxisChart) extra);
                break;
            case 19:
                MainActivity.openCoinChart((MainActivity) owner, (Coin) value, (LinearLayout) layout, (Look.AxisChart) extra);
                break;
            case 20:
                MainActivity.coinFiguresFill((String) value, (TextView) owner, (TextView) layout, (Coin) extra);
                break;
            case 21:
                MainActivity.tradeSheetFill((MainActivity) owner, (Coin) value, (TextView) layout, (TextView) extra);
                break;
            case 22:
                MainActivity.alertSheetFill((MainActivity) owner, (LinearLayout) layout, (Coin) value, (Runnable[]) extra);
                break;
            case 23:
                Moments.landFly((boolean[]) value, (ImageView) owner, (ImageView) layout, (FrameLayout) extra);
                break;
            case 24:
                MoneyBack.fetchCollectTx((MainActivity) owner, (String) value, (TextView) layout, (TextView) extra);
                break;
            case 25:
                MoneyBack.requestSignature((byte[]) value, (TextView) layout, (TextView) extra, (MainActivity) owner);
                break;
            case 26:
                Month.exportVideo((MainActivity) owner, (Month.Data) layout, (String) value, (TextView) extra);
                break;
            case 27:
                Net.postJsonNow((String) value, (Map) owner, (String) layout, (Net.Done) extra);
                break;
            case 28:
                PagesGrid.fill((LinearLayout) layout, (EditText) value, (ArrayList) extra, (MainActivity) owner);
                break;
            // Any kind outside 0 to 28, including negative values, lands here and calls
            // Picks.applySelection with value as a View and extra as an int array.
            default:
                Picks.applySelection((View) value, (TextView) owner, (LinearLayout) layout, (int[]) extra);
                break;
        }
    }
}
