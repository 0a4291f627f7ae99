/*
 * Holds the arguments for a CopyMore action and runs it when a view is clicked, passing the
 * clicked view as the last argument.
 */
package app.raldaria.preview;

import android.view.View;

import org.json.JSONObject;

// Click listener forwarding to one of two CopyMore handlers, chosen by the constructor used.
public final class ClickRunner implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject json;
    public final String text;
    public final Runnable onDone;

    /**
     * Putting the activity first selects kind 0, which opens promptSaveAs.
     */
    public ClickRunner(MainActivity mainActivity, JSONObject jSONObject, String str, Runnable runnable) {
        this.kind = 0;
        this.activity = mainActivity;
        this.json = jSONObject;
        this.text = str;
        this.onDone = runnable;
    }

    /**
     * Putting the text first selects kind 1, which calls giveRules. The two constructors differ
     * only in parameter order, so swapping the first two arguments at a call site changes which
     * handler runs.
     */
    public ClickRunner(String str, MainActivity mainActivity, JSONObject jSONObject, Runnable runnable) {
        this.kind = 1;
        this.text = str;
        this.activity = mainActivity;
        this.json = jSONObject;
        this.onDone = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only kind 1 can reach this branch, because no constructor sets any other nonzero value.
        if (this.kind != 0) {
            MainActivity mainActivity = this.activity;
            String str = this.text;
            CopyMore.giveRules(mainActivity, this.json, str, this.onDone, view);
        } else {
            CopyMore.promptSaveAs(this.activity, this.json, this.text, this.onDone, view);
        }
    }
}
