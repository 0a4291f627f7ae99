/*
 * Packs several yes-or-no checks into one Predicate, chosen by the kind fixed at construction.
 * Kinds 0 to 4 each pick one check, and any other value falls to the trenches settings filter. The
 * argument is cast to the type that check needs, so a mismatched object throws ClassCastException.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Predicate;

/** A predicate that runs one of several checks, chosen by kind. */
public final class KindPredicate implements Predicate {
  public final int kind;
  public KindPredicate(int kind) { this.kind = kind; }
  public boolean test(Object o) {
    switch (kind) {
      case 0: return Book.isPracticeTrade((Book.Trade) o);
      case 1: return MainActivity.Ticker.isDetached((TextView) o);
      case 2: return Picks.isNote((View) o);
      case 3: return MainActivity.trendingSettingsCheck((LinearLayout) o);
      case 4: return MainActivity.repaintBoardsCheck((TextView) o);
      default: return MainActivity.trenchesSettingsFilter((LinearLayout) o);
    }
  }
}
