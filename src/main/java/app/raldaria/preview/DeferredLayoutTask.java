/*
 * Packs an activity, a layout and a text string into a Runnable so that one of five fill or
 * styling routines can run later with exactly those three values. Each routine takes them in
 * activity, layout, text order. Unless a mode is passed explicitly, the constructor's argument
 * order picks it.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class DeferredLayoutTask implements Runnable {
    public final LinearLayout layout; public final String text;
    public final MainActivity activity; public final int mode;
    /**
     * The activity, layout, text order fixes mode 0, which is BarStyle.holdItemAt.
     */
    public DeferredLayoutTask(MainActivity activity, LinearLayout layout, String text) {
        this.mode = 0; this.activity = activity; this.layout = layout; this.text = text; }
    public DeferredLayoutTask(MainActivity activity, String text, LinearLayout layout, int mode) {
        this.mode = mode; this.activity = activity; this.text = text; this.layout = layout; }
    /**
     * The text, layout, activity order fixes mode 2, which is the Clans page fill.
     */
    public DeferredLayoutTask(String text, LinearLayout layout, MainActivity activity) {
        this.mode = 2; this.text = text; this.layout = layout; this.activity = activity; }
    @Override public final void run() {
        switch (mode) {
            case 0: BarStyle.holdItemAt(activity, layout, text); break;
            case 1: BarStyle.addItem(activity, layout, text); break;
            case 2: app.raldaria.preview.Clans.fillPage(activity, layout, text); break;
            case 3: MainActivity.paintMyAlertsText(activity, layout, text); break;
            // Mode 4, and any explicit value outside 0 to 3, reaches openClanOldFill.
            default: MainActivity.openClanOldFill(activity, layout, text); break; } } }
