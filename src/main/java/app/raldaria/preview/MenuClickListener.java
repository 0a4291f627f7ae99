/*
 * Maps an int kind onto static coin handlers spread over several screens, so one class serves
 * every coin tap. Each handler receives the activity, the coin and the clicked view.
 */
package app.raldaria.preview;

import android.view.View;

// Click listener for coin actions; kind selects the handler.
public final class MenuClickListener implements View.OnClickListener {
public final int kind;
public final MainActivity act;
public final Coin coin;
/**
 * kind is not range-checked here; the coin is passed unchanged to whichever handler runs.
 */
public MenuClickListener(MainActivity act, Coin coin, int kind) {
    this.kind = kind;
    this.act = act;
    this.coin = coin;
}
@Override
public final void onClick(View view) {
    // Kinds 0 to 13 each choose a named handler; 14 and any other value fall through to
    // Positions.coinTap.
    switch (kind) {
    case 0:
        AppFeel.copyOnTap(act, coin, view);
        break;
    case 1:
        AppFeel.shareSheetOnTap(act, coin, view);
        break;
    case 2:
        BoardMore.openCoinTap(act, coin, view);
        break;
    case 3:
        BoardMore.copyAddress(act, coin, view);
        break;
    case 4:
        Compare.openCoin(act, coin, view);
        break;
    case 5:
        ExitLab.openCoinClick(act, coin, view);
        break;
    case 6:
        MainActivity.boardRowClick(act, coin, view);
        break;
    case 7:
        MainActivity.coinRowTap(act, coin, view);
        break;
    case 8:
        MainActivity.openCoinView(act, coin, view);
        break;
    case 9:
        MainActivity.searchClick(act, coin, view);
        break;
    case 10:
        MainActivity.meanHintTap(act, coin, view);
        break;
    case 11:
        MainActivity.runCoinTools(act, coin, view);
        break;
    case 12:
        MainActivity.flashCloseTap(act, coin, view);
        break;
    case 13:
        MainActivity.exitFiredTap(act, coin, view);
        break;
    default:
        Positions.coinTap(act, coin, view);
        break;
    }
}
}
