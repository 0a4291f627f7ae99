/*
 * Relays one network completion, a result string and/or exception, to a fixed static handler. The
 * handler is chosen by kind, and the stored target, index and payload are passed through ahead of
 * the result. One class serves several call sites, each with its own handler.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

public final class PriceCallback implements Net.Done {
    // kind: 0 = Book.onPushResult, 1 = Chain.rpcReply, 2 = MainActivity.boardForFailed, 3 = MainActivity$6.onPriceResponse, 4 = TopBar.parseSeries
    public final int kind;  public final Object target;  public final int index;  public final Object payload;

    public PriceCallback(int index, int kind, Object target, Object payload) {
        this.kind = kind;  this.target = target;  this.index = index;  this.payload = payload;
    }

    /**
     * The String payload is stored exactly as in the Object overload, and the field order here
     * doesn't matter. Kinds 0, 1 and 4 read the payload back as a String.
     */
    public PriceCallback(int index, int kind, Object target, String payload) {
        this.kind = kind;  this.index = index;  this.payload = payload;  this.target = target;
    }

    @Override
    public final void done(String r, Exception e) {
        // Each case casts target and payload to what its handler expects, so a kind paired with
        // the wrong objects fails with ClassCastException. Default catches kind 4 and any unlisted
        // value.
        switch (kind) {
            case 0: {
                String t = (String) payload;
                Book.onPushResult((Book) target, index, t, r, e);
                return;
            }
            case 1: {
                Net.Done d = (Net.Done) target;
                Chain.rpcReply(index, (String) payload, d, r, e);
                return;
            }
            case 2: {
                MainActivity.boardForFailed((MainActivity) target, index, (Runnable) payload, r, e);
                return;
            }
            case 3: {
                int[] p = (int[]) payload;
                MainActivity$6.onPriceResponse((MainActivity$6) target, index, p, r, e);
                return;
            }
            default: {
                Consumer d = (Consumer) target;
                TopBar.parseSeries(index, (String) payload, d, r, e);
                return;
            }
        }
    }
}
