/*
 * A click listener covering four actions. Here coin, amount and ahead are untyped slots whose
 * meaning depends on mode, and paired is passed through to every handler. Two constructors fix the
 * mode; the general one takes it as an argument and is the only way to reach mode 1 or the default
 * branch.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;

import java.io.Serializable;

public final class ActionClickListener5 implements View.OnClickListener {
    public final Object coin; public final Object amount;
    public final MainActivity activity; public final Object ahead;
    public final boolean paired; public final int mode;
    /**
     * For mode 1 the caller must pass a String[] as coin, a Runnable[] as amount and a Runnable as
     * ahead. For any mode above 2 it must pass a String coin, a ChainTask amount and a
     * LinearLayout ahead.
     */
    public ActionClickListener5(MainActivity activity, Serializable coin,
                         boolean paired, Object amount, Object ahead, int mode) {
        this.mode = mode; this.activity = activity; this.coin = coin; this.paired = paired; this.amount = amount; this.ahead = ahead; }
    public ActionClickListener5(MainActivity activity, Coin coin, double[] percents, double[] more, boolean paired) {
        this.mode = 2; this.activity = activity; this.coin = coin; this.amount = percents; this.ahead = more;
        this.paired = paired; }
    /**
     * The slots are reordered here: coin holds the symbol, amount holds the key and ahead holds
     * the tabs layout, which matches the casts in case 0.
     */
    public ActionClickListener5(MainActivity activity, LinearLayout tabs, String symbol, String key, boolean paired) {
        this.mode = 0; this.coin = symbol; this.amount = key; this.activity = activity; this.ahead = tabs; this.paired = paired; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: ClanWatch.takeOff((String) coin, (String) amount, activity, (LinearLayout) ahead, paired, v); break;
            case 1: Filters.applyPreset(activity, (String[]) coin, paired, (Runnable[]) amount, (Runnable) ahead, v);
                break;
            // In mode 2, amount is the percents array and ahead is the more array, as the second
            // constructor stored them.
            case 2: { final double[] more = (double[]) ahead;
                MainActivity.orderSheetClick(activity, (Coin) coin, (double[]) amount, more, paired, v); break; }
            default: { final ChainTask chain = (ChainTask) amount; final LinearLayout cols = (LinearLayout) ahead;
                MainActivity.checkChipClick(activity, (String) coin, paired, chain, cols, v); break; } } } }
