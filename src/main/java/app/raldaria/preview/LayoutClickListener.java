/*
 * Binds one LinearLayout to a click mode so that a single listener class can route taps to three
 * MainActivity handlers, each given the bound layout and the tapped view.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;

public final class LayoutClickListener implements View.OnClickListener {
    public final LinearLayout layout; public final int mode;
    public LayoutClickListener(int mode, LinearLayout layout) {
        this.mode = mode; this.layout = layout; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: MainActivity.journalRowClick(layout, v); break;
            case 1: MainActivity.rankBannerClick(layout, v); break;
            // Any mode other than 0 or 1 lands on buildProfileClick, so an unknown mode opens that
            // handler instead of failing.
            default: MainActivity.buildProfileClick(layout, v); break; } } }
