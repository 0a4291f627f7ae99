/*
 * One long-click listener class serves twelve different handlers. Kind picks a static handler that
 * receives the view, and that handler's boolean becomes the return value, which tells Android
 * whether the long click was consumed.
 */
package app.raldaria.preview;

import android.view.View;

public final class LongClickDispatcher implements View.OnLongClickListener {
    public final int kind;

    public LongClickDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View v) {
        // The only state is kind, so one instance per kind can be shared across views. Kind 11 and
        // any unlisted value fall through to tabHeadRowCheck.
        switch (kind) {
            case 0:
                 return BarStyle.pagesTip(v);
            case 1:
                 return BarStyle.showProfileTip(v);
            case 2:
                 return MainActivity.ProfileView.showSettingsTip(v);
            case 3:
                 return MainActivity.tabBarOldClick(v);
            case 4:
                 return MainActivity.tabBarOldCheck(v);
            case 5:
                 return MainActivity.trenchesTopFilter(v);
            case 6:
                 return MainActivity.trenchesTopCheck(v);
            case 7:
                 return MainActivity.trenchesTabsFilter(v);
            case 8:
                 return MainActivity.trenchesTabsCheck(v);
            case 9:
                 return MainActivity.runBuildHome(v);
            case 10:
                 return MainActivity.tabHeadRowTouch(v);
            default:
                 return MainActivity.tabHeadRowCheck(v);
        }
    }
}
