/*
 * Routes a tap to one of ten handlers, all taking the activity, a symbol string, a name string and
 * the view, with the mode fixed by the caller. Modes 0 to 7 go to ClanWatch, Clans, CopyMore, Dm,
 * SmartMoney and Trader, and modes 8 and 9 go to MainActivity.
 */
package app.raldaria.preview;

import android.view.View;

public final class PairClickListener implements View.OnClickListener {
    public final MainActivity activity; public final String symbol;
    public final int mode; public final String name;
    public PairClickListener(MainActivity activity, String symbol, int mode, String name) {
        this.mode = mode; this.activity = activity; this.symbol = symbol; this.name = name; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: ClanWatch.openCoinFeed(activity, symbol, name, v); break;
            case 1: app.raldaria.preview.Clans.onOpenClick(activity, symbol, name, v); break;
            case 2: app.raldaria.preview.Clans.onActionClick(activity, symbol, name, v); break;
            case 3: CopyMore.openFeedMint(activity, symbol, name, v); break;
            // For Dm.openMintClick, the symbol field is passed as the mint and the name as the
            // label.
            case 4: { final String mint = symbol; final String label = name;
                Dm.openMintClick(activity, mint, label, v); break; }
            case 5: SmartMoney.onBuyRowClick(activity, symbol, name, v); break;
            case 6: Trader.openMintClick(activity, symbol, name, v); break;
            case 7: Trader.openMintTap(activity, symbol, name, v); break;
            case 8: MainActivity.pagesMenuClick(activity, symbol, name, v); break;
            // Mode 9, and any value outside 0 to 8, reaches pagesMenuOldClick.
            default: MainActivity.pagesMenuOldClick(activity, symbol, name, v); break; } } }
