/*
 * Serves as one click listener class for thirty separate targets. Each instance captures the
 * activity and a string tag, and onClick passes both, plus the clicked view, to the static handler
 * numbered by kind. Every handler takes the same three arguments, so adding a target means adding
 * a case under an unused kind. Renumbering existing cases would redirect listeners already built
 * with that number.
 */
package app.raldaria.preview;

import android.view.View;

public final class ClickDispatcher3 implements View.OnClickListener {
   /**
    * The expected range is 0 to 29; 29 and any value outside the listed cases open the bar button
    * handler.
    */
   public final int kind;
   public final MainActivity activity;
   public final String tag;

   /**
    * Both constructors set the same fields and differ only in parameter order, so either can be
    * used for any kind.
    */
   public ClickDispatcher3(MainActivity activity, String tag, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.tag = tag;
   }

   public ClickDispatcher3(String tag, MainActivity activity, int kind) {
      this.kind = kind;
      this.tag = tag;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Nothing is checked here; the tag reaches the handler exactly as captured.
      switch(this.kind) {
      case 0:
         Account.openTraderProfile(this.activity, this.tag, view);
         break;
      case 1:
         Account.copyLink(this.activity, this.tag, view);
         break;
      case 2:
         Account.shareLink(this.activity, this.tag, view);
         break;
      case 3:
         BarStyle.goItem(this.activity, this.tag, view);
         break;
      case 4:
         Challenge.onRowClick(this.activity, this.tag, view);
         break;
      case 5:
         Clans.onClanClick(this.activity, this.tag, view);
         break;
      case 6:
         Clans.onMemberClick(this.activity, this.tag, view);
         break;
      case 7:
         Clans.onJoinClick(this.activity, this.tag, view);
         break;
      case 8:
         Clans.onLeaveClick(this.activity, this.tag, view);
         break;
      case 9:
         Clans.onInviteClick(this.activity, this.tag, view);
         break;
      case 10:
         Clans.onShareClick(this.activity, this.tag, view);
         break;
      case 11:
         CopyMore.openTrader(this.activity, this.tag, view);
         break;
      case 12:
         Feed.openTraderFromRow(this.activity, this.tag, view);
         break;
      case 13:
         Feed.openTraderFromFeed(this.activity, this.tag, view);
         break;
      case 14:
         Inbox.openTraderOnTap(this.activity, this.tag, view);
         break;
      case 15:
         Invite.openTraderProfile(this.activity, this.tag, view);
         break;
      case 16:
         MoneyMore.onItemClick(this.activity, this.tag, view);
         break;
      case 17:
         TopBar.openTrade(this.activity, this.tag, view);
         break;
      case 18:
         Tracked.openWallet(this.activity, this.tag, view);
         break;
      case 19:
         Trader.openTraderClick(this.activity, this.tag, view);
         break;
      case 20:
         Trader.showBadgeNote(this.activity, this.tag, view);
         break;
      case 21:
         Xray.openFromIntro(this.activity, this.tag, view);
         break;
      case 22:
         Xray.copyAddress(this.activity, this.tag, view);
         break;
      // Cases 23 to 28 and the default call activity methods instead of feature classes, with the
      // same argument order.
      case 23:
         MainActivity.paintWalletSelect(this.activity, this.tag, view);
         break;
      case 24:
         MainActivity.journalRowClick(this.activity, this.tag, view);
         break;
      case 25:
         MainActivity.activityStripMajor(this.activity, this.tag, view);
         break;
      case 26:
         MainActivity.activityStripClick(this.activity, this.tag, view);
         break;
      case 27:
         MainActivity.paintFoldersClick(this.activity, this.tag, view);
         break;
      case 28:
         MainActivity.paintRankBannerClick(this.activity, this.tag, view);
         break;
      default:
         MainActivity.barButtonClick(this.activity, this.tag, view);
      }

   }
}
