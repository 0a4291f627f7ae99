/*
 * Hands a wallet completion, an ok flag and a message, to one of three static handlers. Each
 * constructor fixes the kind and fills the shared fields from its own arguments.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class WalletDone implements Wallet.Done {
    // kind: 0 = MainActivity.paintWalletRow, 1 = MoneyBack.onCollectSigned, 2 = MainActivity.paintWalletUpdate
    public final int kind;  public final MainActivity activity;  public final TextView view;  public final TextView statusView;  public final Object payload;

    public WalletDone(MainActivity a, TextView row, TextView sold, Picks.CodeBoxes c) {
        this.kind = 0;
        this.activity = a;  this.view = row;  this.statusView = sold;  this.payload = c;
    }

    /**
     * The argument order doesn't match the field order: status is stored in view and self in
     * statusView. The default branch passes them back in that same order.
     */
    public WalletDone(MainActivity a, String msg, TextView status, TextView self) {
        this.kind = 2;
        this.activity = a;  this.view = status;  this.payload = msg;  this.statusView = self;
    }

    /**
     * Kind 1 keeps the signed bytes in payload. The call later hands them to MoneyBack first,
     * before the two views and the activity.
     */
    public WalletDone(byte[] signedTx, TextView feed, TextView copy, MainActivity a) {
        this.kind = 1;
        this.payload = signedTx;  this.view = feed;  this.statusView = copy;  this.activity = a;
    }

    @Override
    public final void done(boolean ok, String msg) {
        switch (kind) {
            case 0: {
                TextView s = statusView;
                MainActivity.paintWalletRow(activity, view, s, (Picks.CodeBoxes) payload, ok, msg);
                return;
            }
            case 1: {
                MoneyBack.onCollectSigned((byte[]) payload, view, statusView, activity, ok, msg);
                return;
            }
            default: {
                String m = (String) payload;
                TextView s = statusView;
                MainActivity.paintWalletUpdate(activity, view, m, s, ok, msg);
                return;
            }
        }
    }
}
