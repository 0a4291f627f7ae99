/*
 * Hands a wallet completion, an ok flag and a message, to one of three static handlers. Each
 * constructor fixes the kind and fills the shared fields from its own arguments.
 * The three-argument constructors fill a second family instead: it receives a wallet operation's
 * outcome and resumes one of three callers, Live, OnChain or Supa, with the values captured when the
 * operation began. The flag three tells done which family an instance belongs to.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class WalletDone implements Wallet.Done {
    // kind: 0 = MainActivity.paintWalletRow, 1 = MoneyBack.onCollectSigned, 2 = MainActivity.paintWalletUpdate
    public final int kind;  public final MainActivity activity;  public final TextView view;  public final TextView statusView;  public final Object payload;
    public final int mode;
    /**
     * Holds a Live.Sent in mode 0, an OnChain.Done in mode 1 and a String in mode 2.
     */
    public final Object source;
    /**
     * Holds a byte array in modes 0 and 1, but the Supa.Done callback in mode 2.
     */
    public final Object bytes;
    public final String tag;
    /** True for the Live / OnChain / Supa family (three-argument constructors), false for the others. */
    private final boolean three;

    public WalletDone(MainActivity a, TextView row, TextView sold, Picks.CodeBoxes c) {
        this.kind = 0;
        this.activity = a;  this.view = row;  this.statusView = sold;  this.payload = c;
        this.mode = -1;  this.source = null;  this.bytes = null;  this.tag = null;  this.three = false;
    }

    /**
     * The argument order doesn't match the field order: status is stored in view and self in
     * statusView. The default branch passes them back in that same order.
     */
    public WalletDone(MainActivity a, String msg, TextView status, TextView self) {
        this.kind = 2;
        this.activity = a;  this.view = status;  this.payload = msg;  this.statusView = self;
        this.mode = -1;  this.source = null;  this.bytes = null;  this.tag = null;  this.three = false;
    }

    /**
     * Kind 1 keeps the signed bytes in payload. The call later hands them to MoneyBack first,
     * before the two views and the activity.
     */
    public WalletDone(byte[] signedTx, TextView feed, TextView copy, MainActivity a) {
        this.kind = 1;
        this.payload = signedTx;  this.view = feed;  this.statusView = copy;  this.activity = a;
        this.mode = -1;  this.source = null;  this.bytes = null;  this.tag = null;  this.three = false;
    }

    public WalletDone(byte[] program, Live.Sent sent, String coin) {
        mode = 0;
        this.bytes = program;
        this.source = sent;
        this.tag = coin;
        this.kind = -1;  this.activity = null;  this.view = null;  this.statusView = null;  this.payload = null;
        this.three = true;
    }

    /**
     * Mode 2 swaps the usual slots: the callback goes in bytes and the second string in source,
     * and the default case reads them back that way.
     */
    public WalletDone(Supa.Done cb, String coin, String canonical) {
        mode = 2;
        this.bytes = cb;
        this.tag = coin;
        this.source = canonical;
        this.kind = -1;  this.activity = null;  this.view = null;  this.statusView = null;  this.payload = null;
        this.three = true;
    }

    public WalletDone(OnChain.Done deposit, byte[] wif, String coin) {
        mode = 1;
        this.source = deposit;
        this.bytes = wif;
        this.tag = coin;
        this.kind = -1;  this.activity = null;  this.view = null;  this.statusView = null;  this.payload = null;
        this.three = true;
    }

    @Override
    public final void done(boolean ok, String msg) {
        if (three) {
            // The ok flag and msg pass through unchanged. Any mode other than 0 or 1 goes to
            // Supa.onWalletDone.
            switch (mode) {
                case 0:
                    Live.onWalletDone(
                        (byte[]) this.bytes,
                        (Live.Sent) this.source,
                        this.tag,
                        ok,
                        msg);
                    break;
                case 1:
                    OnChain.onWalletDone(
                        (OnChain.Done) this.source,
                        (byte[]) this.bytes,
                        this.tag,
                        ok,
                        msg);
                    break;
                default:
                    Supa.onWalletDone(
                        (Supa.Done) this.bytes,
                        this.tag,
                        (String) this.source,
                        ok,
                        msg);
                    break;
            }
            return;
        }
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
