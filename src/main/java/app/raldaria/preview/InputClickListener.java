/*
 * Sends a tap to one of five handlers, each given the bound text field, the hint TextView, the
 * activity and the tapped view. The three constructors differ in argument order: two of them fix
 * the mode, and one takes it explicitly.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class InputClickListener implements View.OnClickListener {
    public final EditText field; public final MainActivity activity;
    public final TextView hint; public final int mode;
    /**
     * The field, hint, activity order always selects mode 3, which is Pages.checkRugAddress.
     */
    public InputClickListener(EditText field, TextView hint, MainActivity activity) {
        this.mode = 3; this.field = field; this.hint = hint; this.activity = activity; }
    public InputClickListener(EditText field, MainActivity activity, TextView hint, int mode) {
        this.mode = mode; this.field = field; this.activity = activity; this.hint = hint; }
    /**
     * The activity, field, hint order always selects mode 4. Through the explicit-mode
     * constructor, any value outside 0 to 3 also routes to MainActivity.openClanTap.
     */
    public InputClickListener(MainActivity activity, EditText field, TextView hint) {
        this.mode = 4; this.activity = activity; this.field = field; this.hint = hint; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: Account.confirmDeleteAccount(field, hint, activity, v); break;
            case 1: app.raldaria.preview.Clans.onSubmitClick(field, hint, activity, v); break;
            case 2: Invite.claimInvite(field, hint, activity, v); break;
            case 3: Pages.checkRugAddress(field, hint, activity, v); break;
            default: MainActivity.openClanTap(field, hint, activity, v); break; } } }
