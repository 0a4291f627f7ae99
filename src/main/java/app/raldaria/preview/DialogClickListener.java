/*
 * Sends a dialog choice, with the dialog and the chosen index, to the appearance picker for kind 0
 * or to the more-sheet handler for any other kind.
 */
package app.raldaria.preview;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final MainActivity activity;

   public DialogClickListener(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (this.kind != 0) {
         MainActivity.moreSheetPick(this.activity, dialog, which);
      } else {
         Appearance.onChoicePicked(this.activity, dialog, which);
      }

   }
}
