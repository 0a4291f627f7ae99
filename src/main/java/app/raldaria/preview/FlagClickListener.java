/*
 * Bundles a target object, a flag and an array, then on click passes them with the view to a
 * static handler. The handler casts the target and the array to the types it needs, so a wrong
 * pairing fails only when the view is clicked, not at construction.
 */
package app.raldaria.preview;

import android.view.View;

// Click listener passing a target, a flag and an array to one of three handlers, by kind:
//   0 → Month.setCoinScope (boolean[] target, Runnable[])
//   1 → MainActivity.fillAlertsClick (Runnable[])
//   otherwise → MainActivity.moreSheetClick (String[])
public final class FlagClickListener implements View.OnClickListener {
    public final int kind;
    public final java.lang.Object target;
    public final boolean flag;
    public final java.lang.Object[] values;

    /**
     * Used for kinds 0 and 1. For kind 0 the target must be a boolean[], and for kind 1 a
     * MainActivity; otherwise onClick throws ClassCastException. Pass only 0 or 1 here.
     */
    public FlagClickListener(java.lang.Object obj, boolean z, Runnable[] runnableArr, int i) {
        kind = i;
        target = obj;
        flag = z;
        values = runnableArr;
    }

    /**
     * Fixes kind to 2, so values holds a String[] and the cast in the default branch succeeds.
     */
    public FlagClickListener(MainActivity mainActivity, String[] strArr, boolean z) {
        kind = 2;
        target = mainActivity;
        values = strArr;
        flag = z;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Month.setCoinScope((boolean[]) target, flag, (Runnable[]) values, view);
                return;
            case 1:
                MainActivity.fillAlertsClick((MainActivity) target, flag, (Runnable[]) values, view);
                return;
            default:
                MainActivity.moreSheetClick((MainActivity) target,
                        (String[]) values, flag, view);
                return;
        }
    }
}
