/*
 * Packs one deferred action into a Runnable. A numeric kind picks which static helper runs, and
 * two untyped slots carry that helper's inputs. The creator stores the target and argument once;
 * run later casts them back to the types that kind expects and forwards them. The pairing of kind
 * and slot types is therefore the only contract between caller and this class. Nothing changes
 * between runs, so every run of the same instance repeats the same call with the same objects.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public final class ActionRunner2 implements Runnable {
    /**
     * Chooses the branch in run. Values 0 to 28 are spelled out, and any other value, negative
     * ones included, takes the last branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Parameters come as target, kind, argument, not in field order, so callers must put the kind
     * second.
     */
    public ActionRunner2(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Each case casts both slots to the types its helper takes. A slot of another type makes
        // the cast throw ClassCastException when run is called, not when the object is built. The
        // generic casts in cases 5 to 7 check only the outer collection type, so a wrong element
        // type surfaces later inside the helper.
        switch (kind) {
            case 0:
                 ScrollView s = (ScrollView) target;
                 ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) argument;
                 Account.applyLayoutParams(s, lp);
                 break;
            case 1:
                 AlertCard.show((Context) target, (AlertCard.Card) argument);
                 break;
            case 2:
                 // The boolean array is passed by reference, so any change Alerts.finishOnce makes
                 // to its elements is visible to every other holder of the same array.
                 boolean[] done = (boolean[]) target;
                 Runnable after = (Runnable) argument;
                 Alerts.finishOnce(done, after);
                 break;
            case 3:
                 Away.deliver((Context) target, (Away.Done) argument);
                 break;
            case 4:
                 MainActivity a = (MainActivity) target;
                 org.json.JSONObject cs = (org.json.JSONObject) argument;
                 CardStyle.saveAndRedraw(a, cs);
                 break;
            case 5:
                 ArrayList<Heatmap.Map> out = (ArrayList<Heatmap.Map>) target;
                 HashMap<String, double[]> names = (HashMap<String, double[]>) argument;
                 ChainLive.storeAll(out, names);
                 break;
            case 6:
                 org.json.JSONArray a2 = (org.json.JSONArray) target;
                 List<String> out2 = (List<String>) argument;
                 ChainLive.readList(a2, out2);
                 break;
            case 7:
                 List<String> eachList = (List<String>) target;
                 HashMap<String, int[]> byMint = (HashMap<String, int[]>) argument;
                 ChainLive.fillMap(eachList, byMint);
                 break;
            case 8:
                 okhttp3.WebSocket sk = (okhttp3.WebSocket) target;
                 String text = (String) argument;
                 ChainLive$1.send(sk, text);
                 break;
            case 9:
                 JSONArray[] out3 = (JSONArray[]) target;
                 Runnable[] rs = (Runnable[]) argument;
                 Clans.runAll(out3, rs);
                 break;
            case 10:
                 EditText f = (EditText) target;
                 TextView err = (TextView) argument;
                 Clans.fillField(f, err);
                 break;
            case 11:
                 CoinTop.Foot f2 = (CoinTop.Foot) target;
                 Coin c = (Coin) argument;
                 CoinTop.updateFootButtons(f2, c);
                 break;
            case 12:
                 // Here the argument slot holds the TextView and the target slot the String, the
                 // reverse of most cases, and the call takes the view first.
                 TextView r0 = (TextView) argument;
                 String out4 = (String) target;
                 CopyMore.loadRating(r0, out4);
                 break;
            case 13:
                 // Forwarded with no locals: a String array in target and an ArgsTask in
                 // argument.
                 Faces.fetchClansAndOnline((String[]) target, (ArgsTask) argument);
                 break;
            case 14:
                 Heatmap.populateMap((MainActivity) target, (Heatmap.Map) argument);
                 break;
            case 15:
                 Img.writePicsFile((Context) target, (byte[]) argument);
                 break;
            case 16:
                 Insiders.Result iout = (Insiders.Result) argument;
                 // The call order flips the slots: the Done from target goes first, the Result
                 // from argument second.
                 Insiders.deliver((Insiders.Done) target, iout);
                 break;
            case 17:
                 Launch.pickedUri((Launch) target, (Uri) argument);
                 break;
            case 18:
                 LiveWatch.runIfAttached((View) target, (Runnable) argument);
                 break;
            case 19:
                 Look.Sparks.writeAtomic((File) target, (String) argument);
                 break;
            case 20:
                 Coin c3 = (Coin) target;
                 Look.AxisChart ch = (Look.AxisChart) argument;
                 MainActivity.openCoinSheet(c3, ch);
                 break;
            case 21:
                 MoneyMore.showNames((LinearLayout) target, (String[]) argument);
                 break;
            case 22:
                 Motion.removeFromLayout((TextView) target, (FrameLayout) argument);
                 break;
            case 23:
                 Picks.runSlider((FrameLayout) target, (Runnable) argument);
                 break;
            case 24:
                 ViewGroup c2 = (ViewGroup) target;
                 LinearLayout card = (LinearLayout) argument;
                 Picks.welcome3(c2, card);
                 break;
            case 25:
                 ValueAnimator[] proc = (ValueAnimator[]) target;
                 TextView[] pctOut = (TextView[]) argument;
                 Picks.slider2(proc, pctOut);
                 break;
            case 26:
                 ViewGroup holder = (ViewGroup) target;
                 Views.Icon icon = (Views.Icon) argument;
                 Picks.sentIcon(holder, icon);
                 break;
            case 27:
                 Picks.applyKey((View) target, (Drawable) argument);
                 break;
            case 28:
                 View page = (View) target;
                 View bars = (View) argument;
                 Picks.tabSwitch2(page, bars);
                 break;
            // Kind 29 and every unlisted value land here, expecting a ViewGroup target and a
            // FrameLayout argument. A stray kind whose slots hold other types fails on these
            // casts.
            default:
                 ViewGroup d = (ViewGroup) target;
                 FrameLayout mark = (FrameLayout) argument;
                 Picks.tip3(d, mark);
                 break;
        }
    }
}
