/*
 * Lets one Net.Done class stand in for twenty different completion handlers. A caller stores up to
 * three untyped values and a mode number when it starts a request. When done runs, the class casts
 * those values back to the types that the numbered handler declares and appends the response and
 * error. Nothing checks the values at construction, so a mismatch between mode and values appears
 * only as a ClassCastException when the request finishes.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// A Net.Done: on completion it forwards the response and error, together with the values captured when
// the call was made, to the handler chosen by mode.
public final class DoneDispatcher implements Net.Done {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Shortcut for mode 5. It takes the runner and the preferences in the order that
     * Extras.onPoolsFetched expects, but stores the runner in second and the preferences in first.
     * Case 5 swaps them back.
     */
    public DoneDispatcher(DeferredRunner second, SharedPreferences first, List third) {
        mode = 5;
        this.second = second;
        this.first = first;
        this.third = third;
    }

    /**
     * General form. Each value must already have the type that the handler for this mode casts it
     * to. For example, mode 3 needs a LinearLayout, a MainActivity and a Coin in that order.
     */
    public DoneDispatcher(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void done(String response, Exception error) {
        // The cases only cast and forward the values. Any parsing of response, and any handling of
        // a null response or a non-null error, happens in the target method.
        switch (mode) {
            case 0: {
                Alerts.handleNews((SharedPreferences) first, (Context) second, (Runnable) third, response, error);
                break;
            }
            case 1: {
                Alerts.handleNotifications((SharedPreferences) first, (Context) second, (TaskRunnable) third, response, error);
                break;
            }
            case 2: {
                // The third slot here holds a stored Exception. It is separate from the error
                // argument of this call, and both are passed on.
                AppFeel.deliverPick((AppFeel.Found) first, (String) second, (Exception) third, response, error);
                break;
            }
            case 3: {
                Dm.fillCoinFriends((LinearLayout) first, (MainActivity) second, (Coin) third, response, error);
                break;
            }
            case 4: {
                Dm.onCoinSent((MainActivity) first, (Coin) second, (String) third, response, error);
                break;
            }
            // Passes second before first, which undoes the slot order chosen by the mode 5
            // constructor.
            case 5: {
                Extras.onPoolsFetched((DeferredRunner) second, (SharedPreferences) first, (List) third, response, error);
                break;
            }
            case 6: {
                Holders.storeSearchResult((Coin) first, (JSONObject[]) second, (DispatchRunnable) third, response, error);
                break;
            }
            case 7: {
                Live.onRatesFetched((String) first, (String) second, (Consumer) third, response, error);
                break;
            }
            case 8: {
                MainActivity.loadTapeFailed((MainActivity) first, (LinearLayout) second, (Look.AxisChart) third, response, error);
                break;
            }
            case 9: {
                MainActivity.openClanFailedText((MainActivity) first, (EditText) second, (Runnable) third, response, error);
                break;
            }
            case 10: {
                MoneyBack.buildAndSimulate((String) first, (List) second, (MoneyBack.Ok) third, response, error);
                break;
            }
            case 11: {
                Replay.onTradesFetched((JSONArray[]) first, (ReplayRunnable) second, (TextView) third, response, error);
                break;
            }
            case 12: {
                Rug.parseToken2022((List) first, (List) second, (DispatchRunnable) third, response, error);
                break;
            }
            case 13: {
                Socials.onUnlinkChecked((MainActivity) first, (String[]) second, (Runnable) third, response, error);
                break;
            }
            case 14: {
                Socials.onExistingChecked((String) first, (String) second, (Socials.Saved) third, response, error);
                break;
            }
            case 15: {
                Socials.onAuthStarted((MainActivity) first, (String[]) second, (String) third, response, error);
                break;
            }
            case 16: {
                Sync.addRecoveredTrades((ArrayList) first, (Book) second, (MainActivity) third, response, error);
                break;
            }
            case 17: {
                Trader.thesesRowsLoaded((JSONArray[]) first, (DeferredTask) second, (HashMap) third, response, error);
                break;
            }
            case 18: {
                Xray.priceFromGecko((HashMap) first, (List) second, (Xray.Priced) third, response, error);
                break;
            }
            // Catches mode 19 and also any number outside 0 to 18. An unexpected mode therefore
            // ends in Xray.priceFromDexscreener, and its casts throw if the values do not fit.
            default: {
                Xray.priceFromDexscreener((ArrayList) first, (Map) second, (Xray.Priced) third, response, error);
                break;
            }
        }
    }
}
