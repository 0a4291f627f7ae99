/*
 * Implements many single-purpose callback interfaces in one class, forwarding each event to a
 * static method that receives the two objects captured at construction plus the event's own
 * arguments. Callers must pair mode, target and extra to match; every branch casts them without
 * checking, so a wrong pairing surfaces as a ClassCastException only when the callback fires.
 * Modes are shared across the overloads: each got overload switches on its own subset, and any
 * mode it does not name falls to that overload's default.
 */
package app.raldaria.preview;

import android.app.job.JobParameters;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * One callback type for many call sites: mode picks the static method that receives the two
 * captured objects together with the callback's arguments.
 */
public final class CallbackForwarder implements Alerts.Priced, Chain.Holdings, Net.Coded, MainActivity.Coins,
        Live.Found, Live.Sent, Supa.Json, MainActivity.Count, Month.OnDay, Xray.Looked, Updater.Found {
    public final int mode;
    /**
     * Their real types depend on mode and are never checked before the casts below.
     */
    public final Object target, extra;
    public CallbackForwarder(Object target, int mode, Object extra) {
        this.mode = mode; this.target = target; this.extra = extra;
    }

    /**
     * Modes 0, 1, 5, 10 and 11 are named; every other mode, including those meant for other
     * overloads, reaches the Replay default.
     */
    @Override public void got(List c) {
        switch (mode) {
            case 0: Alerts.pricedInChunks((ArrayList) target, (Alerts.Priced) extra, c); break;
            case 1: Alerts.mergePriced((List) target, (Alerts.Priced) extra, c); break;
            case 5: Compare.mergeCoins((List) target, (MainActivity.Coins) extra, c); break;
            case 10: MainActivity.multiApply((MainActivity) target, (MainActivity.Coins) extra, c); break;
            case 11: MainActivity.refreshHeldList((MainActivity) target, (HashSet) extra, c); break;
            default: Replay.showHeldValue((TextView) target, (Book.Trade) extra, c); break;
        }
    }

    /**
     * Modes 2, 6 and 9 are named; the default passes target and extra to Xray.onHoldings in that
     * order.
     */
    @Override public void got(JSONObject r) {
        switch (mode) {
            case 2: Chain.gotJson((String) target, (Chain.Got) extra, r); break;
            case 6: Copy.onHoldingsFetched((Runnable) target, (Copy.Leader) extra, r); break;
            case 9: MainActivity.runReadLiveHeld((MainActivity) target, (ActionRunner) extra, r); break;
            default: Xray.onHoldings((Xray.Looked) target, (String) extra, r); break;
        }
    }

    /**
     * Code-and-body replies: modes 3, 4 and 15 are named, and every other mode goes to
     * Rug.routeReply.
     */
    @Override public void got(int c, String b) {
        switch (mode) {
            case 3: Clans.showReply((TextView) target, (String) extra, c, b); break;
            case 4: Clans.collectReply((HashSet) target, (Runnable[]) extra, c, b); break;
            case 15: Owned.onBrandResult((MainActivity) target, (Consumer) extra, c, b); break;
            default: Rug.routeReply((String) target, (Rug.Route) extra, c, b); break;
        }
    }

    @Override public void got(JSONObject r, int c, String b) {
        switch (mode) {
            case 12: MainActivity.runRecordRoundTrip((MainActivity) target, (String) extra, r, c, b); break;
            default: Supa.startWalletSign((Supa.Done) target, (String) extra, r, c, b); break;
        }
    }

    /**
     * The remaining callback shapes ignore mode entirely, so each has exactly one destination.
     */
    @Override public void got(Xray.Snap s) {
        Tracked.onSnapLoaded((JSONObject) target, (Runnable[]) extra, s);
    }
    @Override public void found(int lines) {
        Live.onFound((Live.Sent) target, (String) extra, lines);
    }
    @Override public void sent(String sig, String err) {
        Live.onSent((boolean[]) target, (Live.Sent) extra, sig, err);
    }
    @Override public void got(int n) {
        MainActivity.ProfileView.setFollowers((MainActivity.ProfileView) target, (String) extra, n);
    }
    @Override public void day(int dayOfMonth) {
        Month.openDayTrades((MainActivity) target, (Month.Grid) extra, dayOfMonth);
    }
    @Override public void found(int latest, String tag, String assetUrl, String whatsNew) {
        Updater.Job.startInstallFromJob((Updater.Job) target, (JobParameters) extra,
                latest, tag, assetUrl, whatsNew);
    }
}
