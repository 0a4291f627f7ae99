/*
 * Captures a coin, an array of loaders and ten views, then hands them all back to
 * MainActivity.coinToolsRun when run() is called. It holds no state of its own beyond these final
 * references.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

// Deferred call that hands the stored coin, loaders and views back to MainActivity.
public final class LayoutUpdater implements Runnable {

    public final MainActivity activity; public final Runnable[] loaders; public final Coin coin;
    public final LinearLayout exitsBox, dayBtns, chartBtns;
    public final TextView exitsTitle, dayLabel, chartLabel;
    public final TextView alertsTitle, journalTitle;

    /**
     * The parameters come in the same order as coinToolsRun's arguments, not in the order the
     * fields are declared.
     */
    public LayoutUpdater(MainActivity activityRef, Runnable[] loaders, Coin coin, LinearLayout exitsBox,
                   TextView exitsTitle, LinearLayout dayBtns, TextView dayLabel,
                   LinearLayout chartBtns, TextView chartLabel,
                   TextView alertsTitle, TextView journalTitle) {
        this.activity = activityRef; this.loaders = loaders; this.coin = coin;
        this.exitsBox = exitsBox; this.exitsTitle = exitsTitle; this.dayBtns = dayBtns; this.dayLabel = dayLabel;
        this.chartBtns = chartBtns; this.chartLabel = chartLabel;
        this.alertsTitle = alertsTitle; this.journalTitle = journalTitle;
    }

    @Override public final void run() {
        // Passes every stored reference as it stands. Any view that was removed after construction
        // is still handed over.
        MainActivity.coinToolsRun(activity, loaders, coin, exitsBox, exitsTitle,
                dayBtns, dayLabel, chartBtns, chartLabel, alertsTitle, journalTitle);
    }
}
