/*
 * Turns one click listener class into many by storing a numeric kind and four untyped values. On
 * each click it casts those values to the types the chosen static handler expects, then calls that
 * handler with the activity and the clicked view. The short constructors fix the kind and arrange
 * their arguments so each field lands where its handler reads it; the general ones leave both to
 * the caller. Nothing is checked when the router is built, so a value of the wrong type shows up
 * only as a ClassCastException when the view is clicked.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Click listener that forwards to one of several static handlers, chosen by {@link #kind}, passing the
 *  values it was built with. */
public final class ClickRouter implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    // Captured values; their meaning depends on the kind.
    public final Object a, b, c, d;

    public ClickRouter(MainActivity activity, Object a, Object b, Object c, Object d, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /**
     * Kinds 0 to 10 each pick one handler, and any other kind, negative or above 10, falls to the
     * default branch. Casting null never throws, so a null field reaches its handler as null.
     */
    @Override public void onClick(View v) {
        switch (kind) {
            case 0: {
                Clans.onAmountClick((EditText) a, (String) b, (TextView) c, (Runnable[]) d, activity, v);
                break;
            }
            case 1: {
                CopyMore.loadPreset((JSONObject) a, (String) b, activity, (String) c,
                        (Runnable) d, v);
                break;
            }
            case 2: {
                Extras.pickUnit((String[]) a, (String[]) b, (ArrayList) c, activity,
                        (String[][]) d, v);
                break;
            }
            case 3: {
                Feed.onKindChipClick((String[]) a, (ArrayList) b, activity,
                        (String[][]) c, (LinearLayout) d, v);
                break;
            }
            case 4: {
                Journal.onPickMany((ArrayList) a, (String) b, activity,
                        (TextView) c, (Consumer) d, v);
                break;
            }
            case 5: {
                MainActivity.openCoinNews(activity, (Look.AxisChart) a, (MainActivity.ChartConfig) b, (String[]) c,
                        (MainActivity.ChartCursor) d, v);
                break;
            }
            case 6: {
                MainActivity.ticketClick(activity, (EditText) a, (boolean[]) b, (Coin) c,
                        (Runnable) d, v);
                break;
            }
            case 7: {
                MainActivity.chartMoreShow(activity, (String[]) a, (Look.AxisChart) b,
                        (Coin) c, (View) d, v);
                break;
            }
            case 8: {
                // The fields are passed c before b. The kind 8 constructor takes its two TextViews
                // in that same order, so new ClickRouter(edit, tvX, tvY, arr, act) stores tvX in c
                // and tvY in b, and the handler receives edit, tvX, tvY, arr.
                Trader.sendReport((EditText) a, (TextView) c, (TextView) b, (String[]) d,
                        activity, v);
                break;
            }
            case 9: {
                MainActivity.openCoinLong(activity, (long[]) a, (ScrollView) b,
                        (MainActivity.SheetHolder) c, (View) d, v);
                break;
            }
            case 10: {
                MainActivity.fillProfileSave(activity, (EditText) a, (EditText) d,
                        (TextView) c, (String) b, v);
                break;
            }
            default: {
                MainActivity.runFillAlertsRow(activity, (SharedPreferences) a, (String[]) b,
                        (ArrayList) c, (String[][]) d, v);
                break;
            }
        }
    }

    /**
     * Same as the main constructor with the activity moved to third place; b is typed Serializable
     * here but stored as a plain Object.
     */
    public ClickRouter(Object a, Serializable b, MainActivity activity, Object c, Object d, int kind) {
        this(activity, a, b, c, d, kind);
    }

    public ClickRouter(EditText a, String b, TextView c, Runnable[] d, MainActivity e) {
        this(e, a, b, c, d, 0);
    }

    public ClickRouter(String[] a, String[] b, ArrayList c, MainActivity e, String[][] d) {
        this(e, a, b, c, d, 2);
    }

    public ClickRouter(EditText a, TextView c, TextView b, String[] d, MainActivity e) {
        this(e, a, b, c, d, 8);
    }

    /**
     * Kind 10 keeps the second EditText in d and the String in b, and that branch hands them over
     * as EditText, EditText, TextView, String.
     */
    public ClickRouter(MainActivity e, EditText a, EditText d, TextView c, String b) {
        this(e, a, b, c, d, 10);
    }
}
