package app.raldaria.preview;

import android.view.View;

/**
 * Routes a click on a trade row by kind: 0 opens it through Pages.onTradeClick, and any other
 * value goes to Replay.onReplayTradeClick. Both handlers get the same activity, trade and clicked
 * view.
 */
public final class TradeClickListener implements View.OnClickListener {
 public final MainActivity activity;
 public final Book.Trade trade;
 public final int kind;
 public TradeClickListener(MainActivity activity, Book.Trade trade, int kind) {
  this.kind = kind;
  this.activity = activity;
  this.trade = trade;
 }
 @Override public final void onClick(View v) {
  switch (kind) {
   case 0: {
    Book.Trade trade = this.trade;
    Pages.onTradeClick(activity, trade, v);
    break; }
   default: {
    Book.Trade trade = this.trade;
    Replay.onReplayTradeClick(activity, trade, v);
   }
  }
 }
}
