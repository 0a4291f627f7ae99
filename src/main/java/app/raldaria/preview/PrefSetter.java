/*
 * Adapts CopyMore.Set so one class can write any of five copy settings into the given
 * SharedPreferences. set() passes the value to the MainActivity setter chosen by kind: 0 size, 1
 * cap, 2 stop, 3 target, and any other kind slippage.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;

public final class PrefSetter implements CopyMore.Set {
    public final int kind;
    public final SharedPreferences preferences;

    public PrefSetter(SharedPreferences preferences, int kind) {
        this.kind = kind;
        this.preferences = preferences;
    }

    @Override
    public final void set(double val) {
        switch (kind) {
            case 0:
                MainActivity.setCopySize(preferences, val);
                return;
            case 1:
                MainActivity.setCopyCap(preferences, val);
                return;
            case 2:
                MainActivity.setCopyStop(preferences, val);
                return;
            case 3:
                MainActivity.setCopyTarget(preferences, val);
                return;
            default:
                MainActivity.setCopySlippage(preferences, val);
        }
    }
}
