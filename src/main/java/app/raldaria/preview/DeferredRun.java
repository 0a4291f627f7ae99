/*
 * Defers one of two actions as a Runnable. kind 0 runs a flash buy of a Coin for an amount of SOL,
 * and kind 1 shows a refund of a reserved amount with a list of instructions.
 */
package app.raldaria.preview;

import java.util.List;

public final class DeferredRun implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final double amount;
    public final Object payload;

    /**
     * kind is fixed by which constructor is used, and run reads payload by that kind.
     */
    public DeferredRun(MainActivity activity, double reserved, List ixs) {
        kind = 1;
        this.activity = activity;
        this.amount = reserved;
        this.payload = ixs;
    }

    public DeferredRun(MainActivity activity, Coin coin, double sol) {
        kind = 0;
        this.activity = activity;
        this.payload = coin;
        this.amount = sol;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: MainActivity.runFlashBuy(activity, (Coin) payload, amount); break;
            default: { List stash = (List) payload; MoneyBack.showRefund(activity, amount, stash); break; }
        }
    }
}
