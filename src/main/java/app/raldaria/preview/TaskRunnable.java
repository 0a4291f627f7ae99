/*
 * Defers one of twenty-nine or more static calls, spread over many classes, so that it can be
 * posted or queued as a single Runnable type. A constructor stores a kind number and up to three
 * objects. When run() is called later, it casts the three objects to the types the chosen method
 * needs and passes them on. A kind number paired with the wrong objects fails only when run() is
 * called, with a ClassCastException.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// One Runnable for many small deferred calls: the kind number picks the target method,
// and the three stored objects are passed to it as its arguments.
public final class TaskRunnable implements Runnable {

    // which call to make, and the pieces it is made with.
    public final int kind;
    /**
     * The slot an object goes in depends on the kind, and the order of the slots does not follow
     * argument order. For example, kind 6 reads second, third and then first.
     */
    public final Object first, second, third;

    /**
     * Builds kind 1. The preferences go in first, the context in second and the callback in third,
     * matching the casts that case 1 uses for Alerts.fetchAnnouncements.
     */
    public TaskRunnable(SharedPreferences prefs, Context context, Runnable done) {
        kind = 1; this.first = prefs; this.second = context; this.third = done;
    }

    /**
     * Builds kind 6. The list goes in first, the activity in second and the text in third, so that
     * case 6 can pass them as activity, text and list.
     */
    public TaskRunnable(MainActivity activity, String text, ArrayList list) {
        kind = 6; this.second = activity; this.third = text; this.first = list;
    }

    /**
     * Takes its parameters in the order second, first, third, with the kind last. The caller must
     * supply objects whose types fit the casts of that kind's case.
     */
    public TaskRunnable(Object second, Object first, Object third, int what) {
        kind = what; this.second = second; this.first = first; this.third = third;
    }

    @Override
    public final void run() {
        // No case checks the range. Any kind outside 0 to 28, negative ones included, falls to the
        // default branch.
        switch (kind) {
            case 0: { Alerts.runMessages((Context) second, (ArrayList) first, (Runnable) third); break; }
            case 1: { Alerts.fetchAnnouncements((SharedPreferences) first, (Context) second, (Runnable) third); break; }
            case 2: { CardWeb.Bridge.startSave((String) second, (String) first, (String) third); break; }
            case 3: { Clans.applyClanResult((String) second, (String) first, (MainActivity) third); break; }
            case 4: { Clans.runClanSteps((String) second, (String) first, (Runnable[]) third); break; }
            case 5: { CopyMore.reopenRulesSheet((MainActivity) second, (String) first, (Runnable) third); break; }
            case 6: { Creators.highlightBuyChoice((MainActivity) second, (String) third, (ArrayList) first); break; }
            case 7: { Creators.paintWatchButton((MainActivity) second, (Creators.Info) first, (TextView) third); break; }
            case 8: { Img.showIfTagged((String) second, (ImageView) first, (Bitmap) third); break; }
            case 9: { Island.showLanded((Island) second, (String) first, (String) third); break; }
            case 10: { Island.showFailed((Island) second, (String) first, (Runnable) third); break; }
            case 11: { MainActivity.openCoinLayout((MainActivity) second, (FrameLayout) first, (Coin) third); break; }
            case 12: { MainActivity.openCoinTap((MainActivity) second, (Coin) first, (TextView) third); break; }
            case 13: { MainActivity.editExitsToggle((MainActivity) second, (Look.Toggle) first, (TextView) third); break; }
            case 14: { MainActivity.fromAlertCoin((MainActivity) second, (Coin) first, (String) third); break; }
            case 15: { MainActivity.exitToggleRun((MainActivity) second, (Coin) first, (Runnable) third); break; }
            case 16: { MainActivity.copySignalNow((MainActivity) second, (Coin) first, (Copy.Signal) third); break; }
            case 17: { MainActivity.chartMoreNow((MainActivity) second, (ArrayList) first, (Look.AxisChart) third); break; }
            case 18: { Moments.measureGlow((FrameLayout) second, (FrameLayout) first, (float[]) third); break; }
            case 19: { MoneyBack.showCollectError((TextView) second, (TextView) first, (Exception) third); break; }
            case 20: { Month.saveDayFields((JSONObject) second, (SharedPreferences) first, (String) third); break; }
            case 21: { Motion.breatheStep((TextView) second, (boolean[]) first, (Runnable[]) third); break; }
            case 22: { Motion.finishLeave((Runnable[]) second, (View) first, (ViewGroup) third); break; }
            case 23: { Net.retryGetOnce((String) second, (Map) first, (Net.Done) third); break; }
            case 24: { Picks.climbRows((List) second, (ViewGroup) first, (List) third); break; }
            // This is the only case that passes first and third on uncast, as plain Objects.
            case 25: { Picks.chosenNotify((String) second, first, third); break; }
            case 26: { Picks.tip2((FrameLayout) second, (ViewGroup) first, (TextView) third); break; }
            case 27: { Picks.welcome2((LinearLayout) second, (Activity) first, (ViewGroup) third); break; }
            case 28: { PickListHelper.placeViews((ViewGroup) second, (View) first, (View) third); break; }
            // Covers every kind not listed above. It reads first as the dispatcher, second as the
            // animator array and third as the replay line.
            default: {
                ConsumerDispatcher dispatcher = (ConsumerDispatcher) first;
                Replay.Line line = (Replay.Line) third;
                Replay.advanceIfPlaying((ValueAnimator[]) second, dispatcher, line);
            }
        }
    }
}
