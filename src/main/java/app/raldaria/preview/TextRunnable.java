/*
 * Holds an EditText and an array of Runnables and, when run, passes both to the send routine of
 * either Chat or Dm.
 */
package app.raldaria.preview;

import android.widget.EditText;

public final class TextRunnable implements Runnable {

    public final Runnable[] runnables;

    public final EditText text;

    // Selects which handler run() forwards to.
    public final int kind;

    public TextRunnable(EditText text, Runnable[] runnables, int kind) {
        this.kind = kind;
        this.text = text;
        this.runnables = runnables;
    }

    @Override
    public final void run() {
        // Only kind 0 reaches Chat; every other value, such as 1, sends through Dm.
        switch (kind) {
            case 0: {
                Chat.sendFire(text, runnables);
                break;
            }
            default: {
                Dm.sendFire(text, runnables);
            }
        }
    }

}
