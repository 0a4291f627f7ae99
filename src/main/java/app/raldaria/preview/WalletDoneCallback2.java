/*
 * Receives a Wallet outcome and passes the message, then the success flag, to one of two
 * MainActivity handlers. Any mode other than 0 goes to paintWalletFlag.
 */
package app.raldaria.preview;

public final class WalletDoneCallback2 implements Wallet.Done {
    public final MainActivity activity; public final int mode;
    public WalletDoneCallback2(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void done(boolean ok, String msg) {
        switch (mode) {
            case 0: MainActivity.buildProfileNow(activity, msg, ok); break;
            default: MainActivity.paintWalletFlag(activity, msg, ok); break; } } }
