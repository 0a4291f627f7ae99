/*
 * a single Net.Done that routes a finished request to one of many static handlers, picked by kind.
 * each handler gets the stored target and extra, cast to the types it takes, along with the result
 * and exception unchanged. a caller must pair every kind with objects of the matching types,
 * because a wrong pair only shows up as a ClassCastException when the reply arrives.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public final class DoneDispatch2 implements Net.Done {
    public final int kind;
    public final Object extra;
    public final Object target;

    /**
     * the two constructors differ in parameter order and in the type of extra. both fill the same
     * three fields, so either one works for any kind as long as the objects fit that case.
     */
    public DoneDispatch2(int kind, Object target, String extra) {
        this.kind = kind;
        this.extra = extra;
        this.target = target;
    }

    public DoneDispatch2(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void done(String result, Exception exception) {
        // kinds 0 to 20 each pick one handler. any other value, negative or above 20, falls
        // through to the default.
        switch (kind) {
            case 0:
                Alerts.onPriceFetched((Alerts.Priced) target, (String) extra, result, exception);
                return;
            case 1:
                Alerts.onFetched((Context) target, (Runnable) extra, result, exception);
                return;
            case 2:
                AppFeel.onGeckoResult((String) extra, (AppFeel.Found) target, result, exception);
                return;
            case 3:
                Away.onResult((Away.Done) target, (ActionRunner2) extra, result, exception);
                return;
            case 4:
                Book.onDexPools((Book) target, (StringBuilder) extra, result, exception);
                return;
            case 5:
                // target is not always the receiving object: here it is a double[], which
                // Chain.priceReply takes as its first argument.
                Chain.priceReply((double[]) target, (ArgsTask) extra, result, exception);
                return;
            case 6:
                Challenge.onReportSent((SharedPreferences) target, (String) extra, result, exception);
                return;
            case 7:
                Copy.onWalletFetched((Copy.Done) target, (String) extra, result, exception);
                return;
            case 8:
                CopyMore.applyExistingRating((int[]) target, (ArrayList) extra, result, exception);
                return;
            case 9:
                Img.onJupSearchResult((LinkedHashMap) target, (Context) extra, result, exception);
                return;
            case 10:
                Invite.onResult((TextView) target, (EditText) extra, result, exception);
                return;
            case 11:
                LiveWatch.applyDexPrices((List) target, (Runnable) extra, result, exception);
                return;
            case 12:
                MainActivity.copySignalFailed((MainActivity) target, (Copy.Signal) extra, result, exception);
                return;
            case 13:
                MainActivity.heldTickError((MainActivity) target, (ArrayList) extra, result, exception);
                return;
            case 14:
                MainActivity.loadChartError((double[][]) target, (Views.Chart) extra, result, exception);
                return;
            case 15:
                MainActivity.loadHoldingsFailed((MainActivity) target, (LinkedHashMap) extra, result, exception);
                return;
            case 16:
                Social.onFollowedRowsFetched((boolean[]) target, (HashMap) extra, result, exception);
                return;
            case 17:
                // cases 17 and 18 pass extra before target, so the objects must follow that
                // handler's parameter order, not the field names.
                Sync.finishPublish((String) extra, (ArrayList) target, result, exception);
                return;
            case 18:
                Sync.onProfileLoaded((String) extra, (String) target, result, exception);
                return;
            case 19:
                Trader.applyHandles((JSONArray[]) target, (Runnable) extra, result, exception);
                return;
            case 20:
                Updater.handleCheckResponse((Context) target, (Updater.Found) extra, result, exception);
                return;
            default:
                // kind 21 and every other value outside 0 to 20 reach this call, so their objects
                // must be an Xray.Snap and a DeferredCall.
                Xray.onSolBalance((Xray.Snap) target, (DeferredCall) extra, result, exception);
                return;
        }
    }
}
