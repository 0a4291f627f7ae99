/*
 * Supplies an int on demand by asking the activity's coin scroll method about the captured view
 * and scroll view, so the value is computed again on every call.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.ScrollView;

import java.util.function.IntSupplier;

public final class ScrollOffsetSupplier implements IntSupplier {
   public final MainActivity activity;
   public final View view;
   public final ScrollView scrollView;

   public ScrollOffsetSupplier(MainActivity activity, View view, ScrollView scrollView) {
      this.activity = activity;
      this.view = view;
      this.scrollView = scrollView;
   }

   @Override
   public final int getAsInt() {
      return MainActivity.openCoinScroll(this.activity, this.view, this.scrollView);
   }
}
