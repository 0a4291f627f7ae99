/*
 * One click listener class serves many buttons by pairing the activity and a text value with a
 * kind index. onClick forwards all three, plus the view, to the matching static MainActivity
 * handler. Kinds 0 to 6 are named explicitly; every other value falls to copyPodiumClick.
 */
package app.raldaria.preview;

import android.view.View;

public final class ActivityClickListener3 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String text;
    public ActivityClickListener3(MainActivity activity, String text, int kind) { this.kind = kind; this.activity = activity; this.text = text; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0 -> MainActivity.openClanOldClick(activity, text, view);
            case 1 -> MainActivity.fillJournalClick(activity, text, view);
            case 2 -> MainActivity.moneySheetClick(activity, text, view);
            case 3 -> MainActivity.searchPeopleClick(activity, text, view);
            case 4 -> MainActivity.buildProfileTapped(activity, text, view);
            case 5 -> MainActivity.openClanClick(activity, text, view);
            case 6 -> MainActivity.runCopyPodium(activity, text, view);
            // Any kind of 7 or more, or a negative one, ends up here.
            default -> MainActivity.copyPodiumClick(activity, text, view);
        }
    }
}
