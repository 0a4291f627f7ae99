/*
 * Receives a wallet operation's outcome and resumes one of three callers, Live, OnChain or Supa,
 * with the values captured when the operation began.
 */
package app.raldaria.preview;

public final class WalletDone implements Wallet.Done {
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

    public WalletDone(byte[] program, Live.Sent sent, String coin) {
        mode = 0;
        this.bytes = program;
        this.source = sent;
        this.tag = coin;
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
    }

    public WalletDone(OnChain.Done deposit, byte[] wif, String coin) {
        mode = 1;
        this.source = deposit;
        this.bytes = wif;
        this.tag = coin;
    }

    @Override
    public final void done(boolean ok, String txid) {
        // The ok flag and txid pass through unchanged. Any mode other than 0 or 1 goes to
        // Supa.onWalletDone.
        switch (mode) {
            case 0:
                Live.onWalletDone(
                    (byte[]) this.bytes,
                    (Live.Sent) this.source,
                    this.tag,
                    ok,
                    txid);
                break;
            case 1:
                OnChain.onWalletDone(
                    (OnChain.Done) this.source,
                    (byte[]) this.bytes,
                    this.tag,
                    ok,
                    txid);
                break;
            default:
                Supa.onWalletDone(
                    (Supa.Done) this.bytes,
                    this.tag,
                    (String) this.source,
                    ok,
                    txid);
                break;
        }
    }
}
