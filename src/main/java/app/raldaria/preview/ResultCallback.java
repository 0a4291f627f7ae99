/*
 * Implements five callback interfaces at once, all writing to one TextView. Each callback method
 * has its own signature and goes to its own display helper. Only step looks at kind: 3 and 4 pick
 * MainActivity label routines, and any other value goes to MoneyMore.setLabel.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class ResultCallback implements Insiders.Done, Live.Step, Chain.Got, Net.Coded, Sync.Verdict {
    public final int kind;
    public final TextView view;

    public ResultCallback(TextView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void got(int count, String failure) {
        Account.showResetResult(view, count, failure);
    }

    @Override
    public void got(double sales, double buys, double usd, String at) {
        MoneyMore.showAmounts(view, sales, buys, usd, at);
    }

    @Override
    public void done(Insiders.Result r) {
        Holders.showInsiders(view, r);
    }

    @Override
    public void got(boolean reachable, String host) {
        Inbox.styleText(view, reachable, host);
    }

    @Override
    public void step(String second) {
        // The default label is written first but still catches only values other than 3 and 4.
        switch (kind) {
            default:
                 MoneyMore.setLabel(view, second);
                 break;
            case 3:
                 MainActivity.moneySheetLabel(view, second);
                 break;
            case 4:
                 MainActivity.realSheetLabel(view, second);
                 break;
        }
    }
}
