/*
 * Holds up to three objects, an int and a kind, so one Runnable class can defer calls to several
 * static routines. run switches on kind, casts first, second and third to the types that target
 * expects, and passes number through. The objects are stored as given, so whatever they point to
 * is read when run fires, not when the task is made.
 */
package app.raldaria.preview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.function.Consumer;

/** Runs one of several deferred calls, chosen by kind. */
public final class DeferredCall2 implements java.lang.Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int number;
    public final Object third;

    /**
     * General constructor with kind last. The argument types must match what run casts for that
     * kind, or run throws ClassCastException.
     */
    public DeferredCall2(Object first, Object second, int number, Object third, int kind) {
        this.kind = kind; this.first = first; this.second = second; this.number = number; this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> Img.runRetryGeckoPic((Context) first, (String) second, number, (Consumer) third);
            case 1 -> MainActivity.runOpenCoinChart(number, (int[]) first, (Look.AxisChart) second, (ActionRunnable) third);
            case 2 -> Net.runGetWithRetry((String) second, (Map) first, number, (Net.Done) third);
            case 3 -> Picks.runCopyAndTick((View) first, (Picks.Tick) second, (CharSequence) third, number);
            case 4 -> Picks.runShow((String) second, (TextView) first, (CharSequence) third, number);
            case 5 -> Positions.runFinishHeldOpen((boolean[]) first, (MainActivity) second, number, (Coin) third);
            default -> MainActivity.runLoadRanksRow((MainActivity) first, (String) second, number, (String) third);
        }
    }
    /**
     * The typed constructors fix kind from their parameter types: 1 here, then 2, 6, 3 and 4
     * below. Kind 6 goes to the default branch.
     */
    public DeferredCall2(int number, int[] first, Look.AxisChart second, ActionRunnable third) {
        kind = 1; this.number = number; this.first = first; this.second = second; this.third = third;
    }
    public DeferredCall2(String second, Map first, int number, Net.Done third) {
        kind = 2; this.first = first; this.second = second; this.number = number; this.third = third;
    }
    public DeferredCall2(MainActivity first, String second, int number, String third) {
        kind = 6; this.first = first; this.second = second; this.number = number; this.third = third;
    }
    public DeferredCall2(View first, Picks.Tick second, CharSequence third, int number) {
        kind = 3; this.first = first; this.second = second; this.third = third; this.number = number;
    }
    public DeferredCall2(String second, TextView first, CharSequence third, int number) {
        kind = 4; this.first = first; this.second = second; this.third = third; this.number = number;
    }
}
