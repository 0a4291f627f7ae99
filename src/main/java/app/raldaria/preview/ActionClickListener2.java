/*
 * Binds an activity and a Runnable, then on click passes both, plus the clicked view, to one of
 * four static handlers chosen by kind.
 */
package app.raldaria.preview;

import android.view.View;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Runnable action;

    public ActionClickListener2(MainActivity mainActivity, Runnable runnable, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.action = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kinds 0, 1 and 2 each map to one handler. Any other value, including a negative one,
        // falls through to confirmClick.
        switch (this.kind) {
            case 0:
                AppFeel.popThen(this.activity, this.action, view);
                return;
            case 1:
                Discipline.confirmAnyway(this.activity, this.action, view);
                return;
            case 2:
                MainActivity.exitAskConfirm(this.activity, this.action, view);
                return;
            default:
                MainActivity.confirmClick(this.activity, this.action, view);
                return;
        }
    }
}
