/*
 * Routes a long press to one of four handlers, each given the activity, two strings, a payload and
 * the pressed view. It returns the handler's result, which tells the view whether the press was
 * consumed.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;

public final class LongClickAction implements View.OnLongClickListener {
    // Selects the long-click handler; payload's type depends on it.
    public final int kind;
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final Object payload;

    public LongClickAction(MainActivity activity, String str, String str2, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = str;
        this.second = str2;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                // Kind 0 expects the payload to be a third string.
                String str = (String) payload;
                return Clans.onTextLongClick(activity, first, second, str, view);
            }
            case 1: {
                String second = this.second;
                return Clans.onActionsLongClick(activity, this.first, second, (Runnable[]) this.payload, view);
            }
            case 2:
                return CopyMore.onPresetLongClick(activity, this.first, this.second, (Runnable) this.payload, view);
            // Kind 3, and any value outside 0 to 2, treats the payload as a LinearLayout for
            // Tracked.onRowLongClick.
            default:
                return Tracked.onRowLongClick(activity, this.first, this.second, (LinearLayout) this.payload, view);
        }
    }
}
