/*
 * Decorates user labels: each label is shown plain at once and redrawn as the user's social
 * profile, clan tag and online status become known. Per-label state is held in one-element String
 * arrays that are handed to each callback, so a value written into one later is visible to every
 * holder of that array. The online set is process-wide and refreshed at most once a minute. A
 * single presence request serves every caller that asks while it is in flight, through the asking
 * flag and the WAIT queue.
 */
package app.raldaria.preview;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Row label decorations: online dot, clan flag and social name, with the shared fetches behind them. */
final class Faces {
    private Faces() {}

    // User ids reported online by the last presence fetch.
    static final Set<String> ONLINE = new HashSet<>();
    static long onlineAt;

    // Set while a presence fetch is in flight; callers arriving meanwhile wait in WAIT.
    static boolean asking;
    static final List<Runnable> WAIT = new ArrayList<>();

    /** Handles the presence_online_ids response: a 2xx reply replaces the online set, any other keeps the last
     *  one. Every waiting callback then runs. */
    public static void handleOnlineResponse(int code, String json) {
        // onlineAt is stamped on every reply, so a non-2xx reply also counts as fresh and online()
        // will not ask again for 60000 ms. Clearing asking lets the next stale call start a new
        // fetch.
        asking = false; onlineAt=System.currentTimeMillis();
        JSONArray a=code>=200&&code<300?Clans.rows(json):null;
        // Object elements contribute user_id, falling back to id, and org.json gives an empty
        // string when both are missing. Bare values such as numbers are added in string form.
        if(a!=null){ONLINE.clear();for(int i=0;i<a.length();i++){Object o=a.opt(i);
            if(o instanceof JSONObject){String id=((JSONObject)o).optString("user_id",((JSONObject)o).optString("id"));ONLINE.add(id);}
            else if(o!=null)ONLINE.add(String.valueOf(o));}}
        // The queue is copied and emptied before the callbacks run, so a callback that calls
        // online() again never alters the list being iterated. Since onlineAt was just set, such a
        // call runs at once.
        ArrayList<Runnable> w=new ArrayList<>(WAIT);WAIT.clear();for(Runnable r:w)r.run();
    }
    /** Fetches the clan of the row's user, if known, and the online set; both rerender when ready. */
    public static void fetchClansAndOnline(String[] COIN_ID, ArgsTask RENDER){if(COIN_ID[0]!=null&&!COIN_ID[0].isEmpty()){ArrayList<String> a=new ArrayList<>();a.add(COIN_ID[0]);Social.clans(a,RENDER);}online(RENDER);}

    /** Stores the social name from the profile, takes the user id from it if none is known yet, and rerenders. */
    public static void applySocialProfile(String[] socialName,String[] COIN_ID,ActionRunner2 kick,ArgsTask RENDER,JSONObject p){String sn=Social.socials(p);socialName[0]=sn;if(COIN_ID[0]==null||COIN_ID[0].isEmpty())if(p!=null){COIN_ID[0]=p.optString("id",null);kick.run();}RENDER.run();}
    /** Builds a row's label: base text, online dot, clan flag, social name. */
    public static void applyDecorations(CharSequence base,String[] COIN_ID,String[] socialName,TextView out){SpannableStringBuilder b=new SpannableStringBuilder(base);
        if(COIN_ID[0]!=null&&ONLINE.contains(COIN_ID[0])){int s=b.length();b.append("  \u25CF");b.setSpan(new ForegroundColorSpan(Ui.GREEN),s,b.length(),0);b.setSpan(new RelativeSizeSpan(.8f),s,b.length(),0);}
        String tag=COIN_ID[0]==null?null:Social.clanOf.get(COIN_ID[0]);
        if(tag!=null&&!tag.isEmpty()){int s=b.length();b.append("  \u2691 ").append(tag);b.setSpan(new ForegroundColorSpan(0xFFBDBDBD),s,b.length(),0);b.setSpan(new RelativeSizeSpan(.82f),s,b.length(),0);}
        // socialName[0] must not be null here; decorate starts it as an empty string.
        if(!socialName[0].isEmpty()){int s=b.length();b.append("  ").append(socialName[0]);b.setSpan(new ForegroundColorSpan(Ui.DIM),s,b.length(),0);b.setSpan(new RelativeSizeSpan(.82f),s,b.length(),0);}out.setText(b);}

    /** Shows base on out at once, then again with decorations as the profile, clans and online set arrive. */
    public static void decorate(TextView out,CharSequence base,String zid,String socialId){String[] COIN_ID=new String[]{zid},socialName=new String[]{""};
        ArgsTask RENDER=new ArgsTask(base,COIN_ID,socialName,out,12);RENDER.run();
        ActionRunner2 kick=new ActionRunner2(COIN_ID,13,RENDER);
        // The profile lookup starts only with a non-empty social id, while kick runs in either
        // case with whatever id is known.
        if(socialId!=null&&!socialId.isEmpty())Social.profile(socialId,new ConsumerDispatcher(socialName,COIN_ID,kick,RENDER,0));
        kick.run();}

    /** Runs onReady at once if the online set is under a minute old; otherwise queues it and fetches the set,
     *  with concurrent callers sharing one fetch. */
    public static void online(Runnable onReady) {
        // For example, a call 45000 ms after the last reply runs onReady directly, while one at
        // 61000 ms queues it.
        if (System.currentTimeMillis() - onlineAt < 60000) { onReady.run(); return; }
        WAIT.add(onReady);
        if (asking) return;
        asking = true;
        JSONObject b = new JSONObject();
        try { b.put("mins", 2); } catch (Exception e) { }
        Supa.rpcCoded("presence_online_ids", b, new DispatchFmt(8));
    }
}
