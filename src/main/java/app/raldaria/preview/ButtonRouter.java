/*
 * Lets one listener class serve many buttons. Each instance stores the activity and a fixed mode
 * number, and onClick maps that number to a static handler in one of several screen classes,
 * passing the activity and the clicked view. Callers rely on the numbering, so inserting or
 * reordering a case moves every later button to a different action without any error.
 */
package app.raldaria.preview;

import android.view.View;

/** Click listener that routes to a screen's handler by mode. */
public final class ButtonRouter implements View.OnClickListener {
    /**
     * Fixed at construction. Values 0 to 28 each select a named handler, and every other value,
     * negative ones included, runs Xray.showNoMarket.
     */
    public final int mode;
    public final MainActivity activity;

    public ButtonRouter(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The cases are grouped by class: 0 to 7 go to Account, 9 and 10 to BarStyle, 11 and 12 to
        // CardStyle, 13 and 14 to Clans, 15 and 16 to CoinTop, 20 and 21 to Moments, 23 and 24 to
        // Owned, and 26 to 28 to TopBar.
        switch (mode) {
            case 0:
                Account.exportJournal(this.activity, v);
                break;
            case 1:
                Account.confirmResetNotes(this.activity, v);
                break;
            case 2:
                Account.openDeleteSheet(this.activity, v);
                break;
            case 3:
                Account.confirmSignOutEverywhere(this.activity, v);
                break;
            case 4:
                Account.pickAvatar(this.activity, v);
                break;
            case 5:
                Account.clearAvatar(this.activity, v);
                break;
            case 6:
                Account.pickBanner(this.activity, v);
                break;
            case 7:
                Account.clearBanner(this.activity, v);
                break;
            case 8:
                Appearance.onButtonClick(this.activity, v);
                break;
            case 9:
                BarStyle.onPagesTap(this.activity, v);
                break;
            case 10:
                BarStyle.toggleProfile(this.activity, v);
                break;
            case 11:
                CardStyle.pickVideo(this.activity, v);
                break;
            case 12:
                CardStyle.pickPicture(this.activity, v);
                break;
            case 13:
                Clans.onActionClick(this.activity, v);
                break;
            case 14:
                Clans.onMenuClick(this.activity, v);
                break;
            case 15:
                CoinTop.openTradingSettings(this.activity, v);
                break;
            case 16:
                CoinTop.closePopup(this.activity, v);
                break;
            case 17:
                Discipline.closeSheet(this.activity, v);
                break;
            case 18:
                Funds.closeMenu(this.activity, v);
                break;
            case 19:
                Invite.onShareClicked(this.activity, v);
                break;
            case 20:
                Moments.popActivity(this.activity, v);
                break;
            case 21:
                Moments.popOnClick(this.activity, v);
                break;
            case 22:
                MoneyMore.onButtonClick(this.activity, v);
                break;
            case 23:
                Owned.pickPicture(this.activity, v);
                break;
            case 24:
                Owned.pickBanner(this.activity, v);
                break;
            case 25:
                Pages.openTradingSettings(this.activity, v);
                break;
            case 26:
                TopBar.openDeposit(this.activity, v);
                break;
            case 27:
                TopBar.openWithdraw(this.activity, v);
                break;
            case 28:
                TopBar.openMoneySheet(this.activity, v);
                break;
            // Catches 29 and above and any negative number, so an out-of-range mode runs
            // Xray.showNoMarket instead of throwing.
            default:
                Xray.showNoMarket(this.activity, v);
                break;
        }
    }
}
