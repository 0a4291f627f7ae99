/*
 * Forwards a dialog button tap, together with the dialog and the button index, to one of two
 * handlers chosen by kind.
 */
package app.raldaria.preview;

import android.content.DialogInterface;
import android.widget.LinearLayout;

public final class DialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String name;
    /**
     * Its type depends on kind: a Runnable for kind 0 and a LinearLayout for any other kind. A
     * mismatch throws ClassCastException on click, not at construction.
     */
    public final Object box;

    public DialogClick(int kind, MainActivity activity, Object box, String name) {
        this.kind = kind;
        this.activity = activity;
        this.name = name;
        this.box = box;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                CopyMore.onPresetMenuClick(activity, name, (Runnable) box, d, which);
                break;
            default:
                Tracked.confirmRemove(activity, name, (LinearLayout) box, d, which);
                break;
        }
    }
}
