/*
 * Turns a coin action into a Runnable by storing the activity, the coin and a kind index. run()
 * forwards the pair to the matching static handler: kinds 0 to 11 go to AppFeel actions such as
 * buy, sell, save, share and alert, and 12 to MainActivity's exits handler.
 */
package app.raldaria.preview;

public final class CoinActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Coin coin;
    public CoinActionTask(MainActivity activity, Coin coin, int kind) { this.kind = kind; this.activity = activity; this.coin = coin; }
    @Override public final void run() {
        switch (kind) {
            case 0 -> AppFeel.openCoinNow(activity, coin);
            case 1 -> AppFeel.buyCoin(activity, coin);
            case 2 -> AppFeel.sellCoin(activity, coin);
            case 3 -> AppFeel.toggleSaved(activity, coin);
            case 4 -> AppFeel.putInFolder(activity, coin);
            case 5 -> AppFeel.alertAtPrice(activity, coin);
            case 6 -> AppFeel.copyAddressOf(activity, coin);
            case 7 -> AppFeel.shareLinkTap(activity, coin);
            case 8 -> AppFeel.shareLinkFromSheet(activity, coin);
            case 9 -> AppFeel.openShareCard(activity, coin);
            case 10 -> AppFeel.sendToFriend(activity, coin);
            case 11 -> AppFeel.addToClan(activity, coin);
            case 12 -> MainActivity.exitsAfterClick(activity, coin);
            // Every kind above 12, or a negative one, reaches the exit-lines handler.
            default -> MainActivity.exitLinesClick(activity, coin);
        }
    }
}
