/*
 * Lets one click listener class dispatch to nine click handlers, each needing an int code and up
 * to three more values of varying type. The fields first, second and third are untyped and onClick
 * casts them per kind. The caller must pair a kind with slot contents of the types that branch
 * expects; otherwise the cast throws ClassCastException on click rather than at construction.
 */
package app.raldaria.preview;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ClickAction implements View.OnClickListener {
    // Selects the click handler; first, second and third hold its arguments.
    public final int kind;

    public final int code;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Generic constructor: activity goes to first, extra to second and third to third, with kind
     * chosen by the caller.
     */
    public ClickAction(int value, MainActivity activity, Serializable extra, Object third, int kind) {
        this.kind = kind;
        this.code = value;
        this.first = activity;
        this.second = extra;
        this.third = third;
    }

    /**
     * Fixed to kind 0: str lands in second and layout in third, matching the casts in that branch.
     */
    public ClickAction(int value, String str, LinearLayout layout, MainActivity activity) {
        this.kind = 0;
        this.first = activity;
        this.third = layout;
        this.second = str;
        this.code = value;
    }

    /**
     * Generic constructor whose parameters list third before second; it fills the same slots as
     * the other generic forms.
     */
    public ClickAction(MainActivity activity, int value, Object third, Object second, int kind) {
        this.kind = kind;
        this.first = activity;
        this.code = value;
        this.third = third;
        this.second = second;
    }

    /**
     * Fixed to kind 2, with the TaskRunnable stored in third where case 2 reads it.
     */
    public ClickAction(MainActivity activity, String str, int value, TaskRunnable taskRunnable) {
        this.kind = 2;
        this.first = activity;
        this.second = str;
        this.code = value;
        this.third = taskRunnable;
    }

    /**
     * Generic constructor taking any Object for first. Case 7 needs this form, because it reads
     * first as a double array, which the MainActivity-typed constructors cannot supply.
     */
    public ClickAction(Object activity, Object sheet, int value, Object second, int kind) {
        this.kind = kind;
        this.first = activity;
        this.third = sheet;
        this.code = value;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                BarStyle.pickColour((MainActivity) first, (LinearLayout) third, (String) second, code, view);
                return;
            case 1: {
                MainActivity activity = (MainActivity) first;
                Clans.onRowClick(code, activity, (String) second, (JSONObject) third, view);
                return;
            }
            case 2: {
                TaskRunnable taskRunnable = (TaskRunnable) third;
                Creators.chooseBuyAmount((MainActivity) first, (String) second, code, taskRunnable, view);
                return;
            }
            case 3: {
                Object[] values = (Object[]) second;
                MainActivity activity = (MainActivity) first;
                Discipline.addLeakRule(code, activity, values, (LinearLayout) third, view);
                return;
            }
            case 4: {
                Coin coin = (Coin) third;
                MainActivity.alertSheetClick((MainActivity) first, code, coin, (Runnable[]) second, view);
                return;
            }
            case 5:
                MainActivity.runChartColours((MainActivity) first, (String[]) third, code, (Look.AxisChart) second, view);
                return;
            case 6: {
                TaskRunnable taskRunnable = (TaskRunnable) second;
                MainActivity.chartMoreClick((MainActivity) first, (Look.AxisChart) third, code, taskRunnable, view);
                return;
            }
            case 7: {
                OrderPreviewUpdater updater = (OrderPreviewUpdater) second;
                MainActivity.runOrderSheet((double[]) first, (Coin) third, code, updater, view);
                return;
            }
            // Every kind above 7, not only 8, lands here, reading third as a GradientDrawable and
            // second as an ArrayList.
            default: {
                GradientDrawable drawable = (GradientDrawable) third;
                ArrayList list = (ArrayList) second;
                MainActivity.buildProfileRow((MainActivity) first, code, drawable, list, view);
                return;
            }
        }
    }
}
