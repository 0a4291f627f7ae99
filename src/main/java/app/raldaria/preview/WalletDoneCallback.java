/*
 * Captures everything Launch.finishSigning needs while a Wallet request runs. When the wallet
 * reports completion, it hands the stored values, the success flag and the returned string to that
 * method. It serves a single purpose, so unlike the other forwarders it has no kind.
 */
package app.raldaria.preview;

public final class WalletDoneCallback implements Wallet.Done {

    public final Launch launch;

    public final Launch.Shape shape;

    public final Runnable callback;

    public final String text;

    public final String hint;

    public final byte[] firstBytes;

    public final byte[] secondBytes;

    public final int mode;

    public final String note;

    public WalletDoneCallback(int mode,
                       Launch.Shape shape,
                       Launch launch,
                       Runnable callback,
                       String text,
                       String hint,
                       String note,
                       byte[] firstBytes,
                       byte[] secondBytes) {
        this.launch = launch;
        this.callback = callback;
        this.firstBytes = firstBytes;
        this.secondBytes = secondBytes;
        this.shape = shape;
        this.mode = mode;
        this.text = text;
        this.hint = hint;
        this.note = note;
    }

    /**
     * The wallet's ok flag and string are appended after all the captured fields, and the captured
     * values are passed in a different order from the constructor's.
     */
    @Override
    public final void done(boolean ok, String value2) {
        Launch.finishSigning(
                launch,
                callback,
                firstBytes,
                secondBytes,
                shape,
                mode,
                text,
                hint,
                note,
                ok,
                value2);
    }

}
