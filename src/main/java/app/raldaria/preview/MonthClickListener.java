/*
 * Binds a shared cursor array and a TileRunnable to one of the two Month navigation calls. Any
 * other instance holding the same array sees the moves this one makes.
 */
package app.raldaria.preview;

import android.view.View;

// Month navigation: kind 0 goes to the previous month, otherwise the next.
public final class MonthClickListener implements View.OnClickListener {
public final int kind;
public final int[] cursor;
public final TileRunnable renderer;
public MonthClickListener(int[] cursor, TileRunnable handler, int kind) {
    this.kind = kind;
    this.cursor = cursor;
    this.renderer = handler;
}
@Override
public final void onClick(View view) {
    // Any kind other than 0 moves forward.
    switch (kind) {
    case 0:
        Month.previousMonth(cursor, renderer, view);
        break;
    default:
        Month.nextMonth(cursor, renderer, view);
        break;
    }
}
}
