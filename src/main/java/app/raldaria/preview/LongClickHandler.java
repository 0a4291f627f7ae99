/*
 * Lets one listener class serve several views: the string fixed at construction goes, with the
 * clicked view, to a static MainActivity handler.
 */
package app.raldaria.preview;

import android.view.View;

/**
 * Long-click listener bound to one string at wiring time; mode picks which MainActivity handler
 * receives it together with the clicked view.
 */
public final class LongClickHandler implements View.OnLongClickListener {
    public final int mode;
    public final String name;
    public LongClickHandler(int mode, String s) { this.mode = mode; name = s; }
    /**
     * The handler's return value is passed straight back, which tells Android whether the long
     * click was consumed.
     */
    @Override public boolean onLongClick(View v) {
        switch (mode) {
            case 0: return MainActivity.paintRankBannerCheck(name, v);
            case 1: return MainActivity.barButtonActive(name, v);
            default: return MainActivity.runHeadIcon(name, v);
        }
    }
}
