/*
 * Sends a click on a copy-trading leader to one of four MainActivity handlers. kinds 0 to 2 pick
 * their own handler, and any other value goes to loadCopyingClick2.
 */
package app.raldaria.preview;

import android.view.View;

public final class ActionClick2 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Copy.Leader leader;

    public ActionClick2(MainActivity activity, Copy.Leader leader, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.leader = leader;
    }

    /**
     * Each handler gets the stored activity and leader plus the clicked view.
     */
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.loadCopyingClick(activity, leader, v); break;
            case 1: MainActivity.loadCopyingLeader(activity, leader, v); break;
            case 2: MainActivity.loadCopyingLeaderTap(activity, leader, v); break;
            default: MainActivity.loadCopyingClick2(activity, leader, v); break;
        }
    }
}
