/*
 * Forwards a click to one of two ticket handlers that share a boolean array and an ActionRunnable.
 * Kind 0 chooses the tap handler and any other value chooses the toggle.
 */
package app.raldaria.preview;

import android.view.View;

public final class FlagClick implements View.OnClickListener {
    public final int kind;
    /**
     * Held by reference, so flags changed during one click are still seen by the next.
     */
    public final boolean[] flags;
    public final ActionRunnable handler;

    public FlagClick(boolean[] flags, ActionRunnable handler, int kind) {
        this.kind = kind;
        this.flags = flags;
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.ticketTapped(flags, handler, v);
                break;
            default:
                MainActivity.ticketToggle(flags, handler, v);
                break;
        }
    }
}
