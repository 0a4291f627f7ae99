/*
 * Serves as one click listener for many unrelated buttons. Each instance stores up to four
 * captured objects in untyped slots plus a kind, and onClick casts the slots back and calls the
 * static handler for that kind, with the clicked view appended. The slot named activity is not
 * always an activity. Kinds 10 and 23 and the default put a TextView, a Replay.Line and a Runnable
 * there, which only the constructor taking four plain Objects allows.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewClickListener implements View.OnClickListener {
   /**
    * Is typed Object so the generic constructor can hold values that are not activities here; each
    * case casts it to what its handler needs.
    */
   public final Object activity;
   public final Object first;
   public final Object second;
   public final Object third;
   /**
    * Selects the case in onClick. It is fixed by the dedicated constructors or passed in by the
    * generic ones, and any value outside 0 to 28 reaches the keypad handler.
    */
   public final int kind;

   /**
    * Kind 25: first and second are the two edit texts passed to Tracked.onTrackClick, and third is
    * its layout.
    */
   public ViewClickListener(EditText first, MainActivity activity, EditText second, LinearLayout third) {
      this.kind = 25;
      this.first = first;
      this.activity = activity;
      this.second = second;
      this.third = third;
   }

   /**
    * Kind 8: second holds the chart, first the tool names and third the tool runnables.
    */
   public ViewClickListener(Look.AxisChart second, String[] first, Runnable[] third, MainActivity activity) {
      this.kind = 8;
      this.second = second;
      this.first = first;
      this.third = third;
      this.activity = activity;
   }

   /**
    * Kind 18: third holds the profile view, which is passed to its action handler as the first
    * argument.
    */
   public ViewClickListener(MainActivity.ProfileView third, String[] first, String second, MainActivity activity) {
      this.kind = 18;
      this.third = third;
      this.first = first;
      this.second = second;
      this.activity = activity;
   }

   /**
    * Generic form for kinds whose three slots hold varied types; the kind must match the types
    * stored, because nothing checks them until onClick casts.
    */
   public ViewClickListener(MainActivity activity, Object first, Object second, Object third, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   /**
    * Stores the same fields as the previous constructor but takes second before first, and second
    * must be a String.
    */
   public ViewClickListener(MainActivity activity, String second, Object first, Object third, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.second = second;
      this.first = first;
      this.third = third;
   }

   /**
    * Here third must be a View and second a String; only the parameter order tells this overload
    * apart from the others.
    */
   public ViewClickListener(Object first, MainActivity activity, View third, String second, int kind) {
      this.kind = kind;
      this.first = first;
      this.activity = activity;
      this.third = third;
      this.second = second;
   }

   /**
    * Is the only overload that accepts any Object as activity, so kinds 10 and 23 and the default
    * must be built with it.
    */
   public ViewClickListener(Object first, Object second, Object third, Object activity, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.activity = activity;
   }

   /**
    * Kind 2: first is the TextView passed to the role handler, and second and third are the
    * strings it receives.
    */
   public ViewClickListener(String second, MainActivity activity, String third, TextView first) {
      this.kind = 2;
      this.second = second;
      this.activity = activity;
      this.third = third;
      this.first = first;
   }

   /**
    * Kind 26: second is a string, first the relation array and third the runnable passed to
    * Trader.setRelation.
    */
   public ViewClickListener(String second, String[] first, MainActivity activity, Runnable third) {
      this.kind = 26;
      this.second = second;
      this.first = first;
      this.activity = activity;
      this.third = third;
   }

   /**
    * Kind 7: first is a JSON object, third the coin and second a string, all passed to the
    * direct-message send.
    */
   public ViewClickListener(JSONObject first, Coin third, MainActivity activity, String second) {
      this.kind = 7;
      this.first = first;
      this.third = third;
      this.activity = activity;
      this.second = second;
   }

   /**
    * Kind 0: the string array, the two strings and the activity go to the appearance option
    * handler.
    */
   public ViewClickListener(String[] first, String second, MainActivity activity, String third) {
      this.kind = 0;
      this.first = first;
      this.second = second;
      this.activity = activity;
      this.third = third;
   }

   @Override
   public final void onClick(View view) {
      // A slot whose stored type differs from the cast in its case throws ClassCastException here,
      // when the button is clicked, not when the listener is built.
      switch(this.kind) {
      case 0:
         Appearance.onOptionClick((String[])this.first, (String)this.second, (MainActivity)this.activity, (String)this.third, view);
         break;
      case 1:
         LinearLayout tabsLayout = (LinearLayout)this.third;
         Clans.onTabClick((String[])this.first, (MainActivity)this.activity, tabsLayout, (String)this.second, view);
         break;
      case 2:
         Clans.onRoleClick((String)this.second, (MainActivity)this.activity, (String)this.third, (TextView)this.first, view);
         break;
      case 3:
         JSONObject post = (JSONObject)this.first;
         Clans.onPostClick((MainActivity)this.activity, (String)this.second, post, (JSONObject)this.third, view);
         break;
      case 4:
         // Kind 4 needs the segment list in first, a TextView in second and a Consumer in third.
         ArrayList segments = (ArrayList)this.first;
         CoinTop.onSegmentClick((MainActivity)this.activity, segments, (TextView)this.second, (Consumer)this.third, view);
         break;
      case 5:
         CoinTop.Foot foot = (CoinTop.Foot)this.second;
         CoinTop.openFlashFromFoot((MainActivity)this.activity, (Coin)this.first, foot, (Runnable)this.third, view);
         break;
      case 6:
         Runnable[] watchRunnables = (Runnable[])this.second;
         Creators.onWatchClick((MainActivity)this.activity, (Creators.Info)this.first, watchRunnables, (List)this.third, view);
         break;
      case 7:
         MainActivity dmActivity = (MainActivity)this.activity;
         Dm.sendCoinMessage((JSONObject)this.first, (Coin)this.third, dmActivity, (String)this.second, view);
         break;
      case 8:
         Runnable[] toolRunnables = (Runnable[])this.third;
         MainActivity drawActivity = (MainActivity)this.activity;
         String[] tools = (String[])this.first;
         Drawings.onToolClick((Look.AxisChart)this.second, tools, toolRunnables, drawActivity, view);
         break;
      case 9:
         Filters.selectStage((MainActivity)this.activity, (String[])this.first, (Runnable[])this.second, (Runnable)this.third, view);
         break;
      case 10:
         // Kind 10 keeps a TextView in the activity slot and the Launch instance in first.
         Launch.copyContract((Launch)this.first, (String)this.second, (String)this.third, (TextView)this.activity, view);
         break;
      case 11:
         Views.Icon icon = (Views.Icon)this.second;
         FrameLayout rowFrame = (FrameLayout)this.third;
         MainActivity.boardRowRefresh((MainActivity)this.activity, (Coin)this.first, icon, rowFrame, view);
         break;
      case 12:
         Look.AxisChart tapChart = (Look.AxisChart)this.second;
         MultiRunnable tapRunnable = (MultiRunnable)this.third;
         MainActivity.openCoinTap((MainActivity)this.activity, (String[])this.first, tapChart, tapRunnable, view);
         break;
      case 13:
         Look.AxisChart scrollChart = (Look.AxisChart)this.second;
         TextView scrollLabel = (TextView)this.third;
         MainActivity.openCoinScrollClick((MainActivity)this.activity, (HorizontalScrollView)this.first, scrollChart, scrollLabel, view);
         break;
      case 14:
         TaskRunnable task = (TaskRunnable)this.second;
         FrameLayout clickFrame = (FrameLayout)this.third;
         MainActivity.openCoinClick((MainActivity)this.activity, (Coin)this.first, task, clickFrame, view);
         break;
      case 15:
         Look.AxisChart frameChart = (Look.AxisChart)this.second;
         FrameLayout chartFrame = (FrameLayout)this.third;
         MainActivity.openCoinFrame((MainActivity)this.activity, (Coin)this.first, frameChart, chartFrame, view);
         break;
      case 16:
         Coin alertCoin = (Coin)this.second;
         MainActivity.alertSheetConfirm((MainActivity)this.activity, (EditText)this.first, alertCoin, (Runnable[])this.third, view);
         break;
      case 17:
         // In kind 17, second and third are callback objects rather than views and are passed
         // unchanged to the coin tools handler.
         LayoutUpdater updater = (LayoutUpdater)this.second;
         MultiCallback3 callback = (MultiCallback3)this.third;
         MainActivity.coinToolsClick((MainActivity)this.activity, (Coin)this.first, updater, callback, view);
         break;
      case 18:
         String profileId = (String)this.second;
         MainActivity profileActivity = (MainActivity)this.activity;
         MainActivity.ProfileView.onActionClick((MainActivity.ProfileView)this.third, (String[])this.first, profileId, profileActivity, view);
         break;
      case 19:
         TextView collectLabel = (TextView)this.first;
         TextView collectStatus = (TextView)this.third;
         MoneyBack.onCollectClicked((MainActivity)this.activity, (String)this.second, collectLabel, collectStatus, view);
         break;
      case 20:
         LinearLayout middleLayout = (LinearLayout)this.second;
         MoneyMore.onTabClick((MainActivity)this.activity, (LinearLayout)this.first, middleLayout, (LinearLayout)this.third, view);
         break;
      case 21:
         Month.startVideoSave((Month.Data)this.first, (MainActivity)this.activity, (TextView)this.third, (String)this.second, view);
         break;
      case 22:
         // Kind 22 keeps a boolean array and an int array in first and second and the coin list in
         // third.
         List coins = (List)this.third;
         Month.showAllCoins((MainActivity)this.activity, (boolean[])this.first, (int[])this.second, coins, view);
         break;
      case 23:
         ConsumerDispatcher dispatcher = (ConsumerDispatcher)this.third;
         // Kind 23 keeps a Replay.Line in the activity slot, so no activity is involved; first is
         // the ValueAnimator array.
         Replay.Line line = (Replay.Line)this.activity;
         Replay.togglePlay((ValueAnimator[])this.first, (TextView)this.second, dispatcher, line, view);
         break;
      case 24:
         JSONArray links = (JSONArray)this.second;
         LinearLayout linksLayout = (LinearLayout)this.third;
         Socials.confirmUnlink((MainActivity)this.activity, (String[])this.first, links, linksLayout, view);
         break;
      case 25:
         EditText nameInput = (EditText)this.second;
         Tracked.onTrackClick((EditText)this.first, (MainActivity)this.activity, nameInput, (LinearLayout)this.third, view);
         break;
      case 26:
         MainActivity relationActivity = (MainActivity)this.activity;
         String[] relation = (String[])this.first;
         Trader.setRelation((String)this.second, relation, relationActivity, (Runnable)this.third, view);
         break;
      case 27:
         ArrayList kinds = (ArrayList)this.third;
         MainActivity kindActivity = (MainActivity)this.activity;
         Trader.selectKind((String[])this.first, (String[])this.second, kinds, kindActivity, view);
         break;
      case 28:
         Xray.Snap snap = (Xray.Snap)this.first;
         Xray.onTrackClick((MainActivity)this.activity, (String)this.second, snap, (TextView)this.third, view);
         break;
      default:
         // The default, kind 29 or any unlisted value, treats activity as a Runnable and third as
         // the StringBuilder the keypad handler receives.
         MainActivity.runKeypad((TextView)this.first, (String)this.second, (StringBuilder)this.third, (Runnable)this.activity, view);
      }

   }
}
