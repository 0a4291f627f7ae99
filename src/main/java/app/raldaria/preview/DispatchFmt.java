/*
 * Gives one object that can stand in for several single-method callback interfaces, with the kind
 * fixed at construction deciding which static method each callback forwards to. Each interface
 * method checks only its own kind values and sends every other value to its default target. A kind
 * chosen for one interface therefore reaches that method's fallback when the object is used
 * through another interface.
 */
package app.raldaria.preview;

public final class DispatchFmt implements CopyMore.Fmt, Net.Coded, Look.Fmt, Away.Done, Updater.Progress, Live.Step {
   // Selects which callback this instance forwards to.
   public final int kind;

   public DispatchFmt(int kind) {
      this.kind = kind;
   }

   @Override
   public void got(int code, String body) {
      switch (this.kind) {
         case 8:
            Faces.handleOnlineResponse(code, body);
            break;
         default:
            Supa.onRefreshed(code, body);
      }

   }

   @Override
   public String f(double value) {
      switch (this.kind) {
         case 0:
            return CopyMore.formatTakeProfit(value);
         case 1:
            return CopyMore.formatStopLoss(value);
         case 2:
            return CopyMore.formatMinUsd(value);
         case 3:
            return CopyMore.formatMaxBuy(value);
         case 4:
            return CopyMore.formatDefaultAmount(value);
         case 5:
            return CopyMore.formatMinLiq(value);
         case 6:
            return CopyMore.formatPctOfMine(value);
         case 7:
            return CopyMore.formatPctOfTheirs(value);
         case 8:
         case 13:
         case 16:
         case 17:
         default:
            return Replay.formatShortUsd(value);
         case 9:
            return Lab.lossLabel(value);
         case 10:
            return Lab.gainLabel(value);
         case 11:
            return Lab.valueLabel(value);
         case 12:
            return Ui.usd(value);
         case 14:
            return Ui.price(value);
         case 15:
            return Look.mc(value);
         case 18:
            return MainActivity.fillAlertsText(value);
         case 19:
            return MainActivity.fillAlertsSummary(value);
         case 20:
            return MainActivity.fillAlertsLabel(value);
         case 21:
            return MainActivity.alertLabel(value);
         case 22:
            return MainActivity.alertFormat(value);
         case 23:
            return MainActivity.buildProfileLabel(value);
         case 24:
            return MainActivity.ProfileView.formatDollars(value);
      }
   }

   @Override
   public void at(String text) {
      // Kind 16 sends the text to MainActivity.onStopLog; every other kind sends it to
      // Updater.Job.doNothing.
      switch (this.kind) {
         case 16:
            MainActivity.onStopLog(text);
            break;
         default:
            Updater.Job.doNothing(text);
      }

   }

   @Override
   public void step(String text) {
      // Kind 25 goes to MoneyBack.ignoreLog; every other kind goes to MoneyBack.ignoreText.
      switch (this.kind) {
         case 25:
            MoneyBack.ignoreLog(text);
            break;
         default:
            MoneyBack.ignoreText(text);
      }

   }

   @Override
   public void done(boolean ok, String message) {
      // Kind 13 goes to exitsOffNow and every other kind to putExitsFlag; both receive the message
      // before the flag, the reverse of this method's order.
      switch (this.kind) {
         case 13:
            MainActivity.exitsOffNow(message, ok);
            break;
         default:
            MainActivity.putExitsFlag(message, ok);
      }

   }
}
