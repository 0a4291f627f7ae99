/*
 * Adapts a Rug.Done verdict into ScanStep.notifyDone for the stored coin.
 */
package app.raldaria.preview;

public final class RugVerdictHandler implements Rug.Done {
    public final Coin coin;

    public RugVerdictHandler(Coin coin) {
        this.coin = coin;
    }

    @Override
    public final void done(Rug.Verdict verdict) {
        ScanStep.notifyDone(coin, verdict);
    }
}
