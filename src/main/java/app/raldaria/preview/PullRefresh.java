/*
 * Binds a layout and an activity to three kinds of callback. A coded server reply fills a Clans
 * list, rows or page. A pull-to-refresh repaints one of several screens. A JSON rows result always
 * goes to Socials.onRowsLoaded, whatever the kind. Both constructors store the same fields and
 * accept any kind, differing only in argument order.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

import org.json.JSONArray;

public final class PullRefresh implements Net.Coded, Pull.Refresh, Socials.Idents {
    // Selects the handler; 0-2 are used by got(int, String), the rest by refresh().
    public final int kind;
    public final LinearLayout layout;
    public final MainActivity activity;

    public PullRefresh(LinearLayout layout, MainActivity activity, int i) {
        this.kind = i;
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public void got(int i, String str) {
        switch (kind) {
            case 0:
                Clans.fillListReply(i, str, layout, activity);
                return;
            case 1:
                Clans.fillRowsReply(i, str, layout, activity);
                return;
            // Any kind other than 0 or 1 reaches fillPageReply, including values meant for
            // refresh().
            default:
                Clans.fillPageReply(i, str, layout, activity);
                return;
        }
    }

    public PullRefresh(MainActivity activity, LinearLayout layout, int i) {
        this.kind = i;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void got(JSONArray array, Exception exc) {
        Socials.onRowsLoaded(layout, activity, array, exc);
    }

    @Override
    public void refresh() {
        switch (kind) {
            case 3:
                Discipline.repaintPage(layout, activity);
                return;
            case 4:
                Dm.openList(layout, activity);
                return;
            case 5:
                ExitLab.reloadLab(layout, activity);
                return;
            // Kinds 0 to 2, and any value outside 3 to 5, end up repainting the invite page.
            default:
                Invite.repaintPage(layout, activity);
                return;
        }
    }
}
