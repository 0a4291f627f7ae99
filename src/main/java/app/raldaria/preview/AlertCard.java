/*
 * One alert drawn as a card. Alerts fills a Card (coinCard, post, traderCard) and hands it to post.
 * With the activity in front, the card shows in the app instead (show, run on the main thread
 * through ActionRunner2 1): it drops in at the top of the window for a few seconds, and a tap
 * opens the coin. Otherwise post reads the coin's picture and a day of its price off the main
 * thread and posts a notification on the channel named by kind, with the custom views zt_g_small
 * and zt_g_big: the label and time, picture, two lines and pill, the price line, three stats, a
 * note and the buttons. Open, Buy and Sell start the activity with the ALERT action, the pool and
 * what to do, which MainActivity.fromAlert reads. plainTitle and plainBody stand for the card
 * wherever a custom view can't show.
 */
package app.raldaria.preview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Alert cards: the notification, and the same card in the app. */
final class AlertCard {
    private AlertCard() {}

    /** The action of every alert's tap; MainActivity.fromAlert reads the pool and "do". */
    static final String ALERT = "app.raldaria.preview.ALERT";

    /** What one card shows; Alerts fills it in. */
    static final class Card {
        /** The kind (Alerts.MOVES, ...), which is also the channel, and its header text. */
        String kind, label;
        /** The two lines, the pill ("+4.3%", "BUY") and the address of the coin's picture. */
        String t1, t2, pill, logo;
        /** The coin's pool; null for an alert that is not about one coin. */
        String pool;
        /** A line under the stats, left off when null. */
        String note;
        /** Title and text for the places a custom view can't show (lock screen, watch). */
        String plainTitle, plainBody;
        /** up paints the pill green, else red; red tints the whole card. */
        boolean up, red;
        /** A day of the coin's price under the lines. */
        boolean chart;
        /** Three label and value pairs, or null. */
        String[] stats;
        /** Colours of the second and third stat values; 0 keeps the plain colour. */
        int statColor2, statColor3;
        /** Buy and Sell buttons beside Open. */
        boolean buy, sell;
    }

    private static final int[] K = {R.id.zt_k1, R.id.zt_k2, R.id.zt_k3};
    private static final int[] V = {R.id.zt_v1, R.id.zt_v2, R.id.zt_v3};

    /** Posts the card: in the app while it is in front, else as a notification. */
    static void post(Context c, Card card) {
        if (c instanceof MainActivity && ((MainActivity) c).onScreen()) {
            Net.MAIN.post(new ActionRunner2(c, 1, card));
            return;
        }
        Context app = c.getApplicationContext();
        // The picture and the price line are read off the main thread; the card goes out once both are in.
        Net.POOL.execute(() -> {
            Bitmap logo = picture(card.logo);
            if (!card.chart || card.pool == null) { notifyNow(app, card, logo, null); return; }
            Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/" + card.pool
                    + "/ohlcv/hour?aggregate=1&limit=24&currency=usd", null,
                    (body, err) -> notifyNow(app, card, logo, line(closes(body), card.up)));
        });
    }

    private static void notifyNow(Context c, Card card, Bitmap logo, Bitmap chart) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        int id = Alerts.nextIdPublic(c);
        RemoteViews small = head(c, R.layout.zt_g_small, card, logo);
        RemoteViews big = head(c, R.layout.zt_g_big, card, logo);
        big.setTextViewText(R.id.zt_kind, card.label);
        big.setTextViewText(R.id.zt_when, new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));
        big.setViewVisibility(R.id.zt_hero, View.GONE);
        if (chart != null) big.setImageViewBitmap(R.id.zt_chart, chart);
        else big.setViewVisibility(R.id.zt_chart, View.GONE);
        if (card.stats == null || card.stats.length < 6) big.setViewVisibility(R.id.zt_stats, View.GONE);
        else for (int i = 0; i < 3; i++) {
            big.setTextViewText(K[i], card.stats[2 * i]);
            big.setTextViewText(V[i], card.stats[2 * i + 1]);
        }
        if (card.statColor2 != 0) big.setTextColor(R.id.zt_v2, card.statColor2);
        if (card.statColor3 != 0) big.setTextColor(R.id.zt_v3, card.statColor3);
        if (card.note == null) big.setViewVisibility(R.id.zt_note, View.GONE);
        else big.setTextViewText(R.id.zt_note, card.note);
        PendingIntent open = tap(c, id, card, "open");
        big.setTextViewText(R.id.zt_b1, "Open");
        big.setOnClickPendingIntent(R.id.zt_b1, open);
        big.setTextViewText(R.id.zt_b2, "Buy");
        if (card.buy && card.pool != null) big.setOnClickPendingIntent(R.id.zt_b2, tap(c, id + 1000, card, "buy"));
        else big.setViewVisibility(R.id.zt_b2, View.GONE);
        big.setTextViewText(R.id.zt_b3, "Sell");
        if (card.sell && card.pool != null) big.setOnClickPendingIntent(R.id.zt_b3, tap(c, id + 2000, card, "sell"));
        else big.setViewVisibility(R.id.zt_b3, View.GONE);
        Notification n = new Notification.Builder(c, card.kind)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(Ui.PURPLE)
                .setContentTitle(card.plainTitle)
                .setContentText(card.plainBody)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(small)
                .setCustomBigContentView(big)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .build();
        try {
            nm.notify(id, n);
        } catch (Exception ignored) {
        }
    }

    /** The part both layouts share: panel, picture, the two lines and the pill. */
    private static RemoteViews head(Context c, int layout, Card card, Bitmap logo) {
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);
        if (card.red) v.setInt(R.id.zt_root, "setBackgroundResource", R.drawable.zt_panel_red);
        v.setTextViewText(R.id.zt_t1, card.t1);
        v.setTextViewText(R.id.zt_t2, card.t2);
        if (logo != null) v.setImageViewBitmap(R.id.zt_icon, logo);
        if (card.pill == null) v.setViewVisibility(R.id.zt_pill, View.GONE);
        else {
            v.setTextViewText(R.id.zt_pill, card.pill);
            if (!card.up) v.setInt(R.id.zt_pill, "setBackgroundResource", R.drawable.zt_pill_red);
        }
        return v;
    }

    /** Starts the activity on the coin, and on its Buy or Sell when asked. */
    private static PendingIntent tap(Context c, int code, Card card, String what) {
        Intent in = new Intent(c, MainActivity.class).setAction(ALERT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("kind", card.kind).putExtra("do", what);
        if (card.pool != null) in.putExtra("pool", card.pool);
        return PendingIntent.getActivity(c, code, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The coin's picture, 96 px; null when there is none or it can't be read. */
    private static Bitmap picture(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            Bitmap b = Img.cached(url);
            if (b == null) {
                byte[] bytes = Net.fetchPic(url);
                b = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return b == null ? null : Bitmap.createScaledBitmap(b, 96, 96, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** Hourly closes, oldest first; null unless there are two or more. */
    private static double[] closes(String body) {
        try {
            JSONArray rows = new JSONObject(body).getJSONObject("data").getJSONObject("attributes")
                    .getJSONArray("ohlcv_list");
            double[] v = new double[rows.length()];
            // The rows come newest first.
            for (int i = 0; i < v.length; i++) v[v.length - 1 - i] = rows.getJSONArray(i).getDouble(4);
            return v.length >= 2 ? v : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The price line: green when up, red when down, over a fading fill. */
    private static Bitmap line(double[] v, boolean up) {
        if (v == null) return null;
        int w = 640, h = 128, pad = 6;
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double x : v) { lo = Math.min(lo, x); hi = Math.max(hi, x); }
        double span = hi > lo ? hi - lo : 1;
        Path path = new Path();
        for (int i = 0; i < v.length; i++) {
            float x = (float) i / (v.length - 1) * w;
            float y = (float) (pad + (hi - v[i]) / span * (h - 2 * pad));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        int color = up ? Ui.GREEN : Ui.RED;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Path area = new Path(path);
        area.lineTo(w, h);
        area.lineTo(0, h);
        area.close();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new LinearGradient(0, 0, 0, h, Ui.alpha(color, 0.35f), 0, Shader.TileMode.CLAMP));
        cv.drawPath(area, fill);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(4f);
        stroke.setColor(color);
        cv.drawPath(path, stroke);
        return b;
    }

    /** ActionRunner2 1: the card at the top of the window for six seconds; a tap opens the coin. */
    static void show(Context c, Card card) {
        if (!(c instanceof MainActivity)) return;
        MainActivity a = (MainActivity) c;
        if (a.isFinishing() || a.root == null) return;
        LinearLayout box = a.column();
        box.setBackground(Ui.box(a, card.red ? 0xFF3A1218 : Ui.RAISE, card.red ? Ui.alpha(Ui.RED, 0.5f) : Ui.LINE, 14));
        box.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(12));
        box.setElevation(a.dp(8));
        box.addView(Ui.text(a, card.label, 11, Ui.DIM, true));
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(6), 0, 0);
        ImageView pic = new ImageView(a);
        if (card.logo != null && !card.logo.isEmpty()) Img.into(pic, card.logo, a.dp(36));
        else pic.setImageResource(R.drawable.zt_logo);
        row.addView(pic, new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
        LinearLayout lines = a.column();
        lines.setPadding(a.dp(10), 0, a.dp(8), 0);
        lines.addView(Ui.text(a, card.t1, 14.5f, 0xFFB8B8B8, true));
        TextView t2 = Ui.text(a, card.t2, 12.5f, Ui.TEXT, false);
        t2.setSingleLine(false);
        lines.addView(t2);
        row.addView(lines, new LinearLayout.LayoutParams(0, -2, 1f));
        if (card.pill != null) {
            TextView pill = Ui.medium(a, card.pill, 12, 0xFFB8B8B8);
            pill.setPadding(a.dp(8), a.dp(3), a.dp(8), a.dp(3));
            pill.setBackground(Ui.box(a, Ui.alpha(card.up ? Ui.GREEN : Ui.RED, 0.3f), 0, 999));
            row.addView(pill);
        }
        box.addView(row);
        if (card.note != null) {
            TextView note = Ui.text(a, card.note, 12.5f, Ui.TEXT, false);
            note.setSingleLine(false);
            note.setPadding(0, a.dp(6), 0, 0);
            box.addView(note);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        lp.setMargins(a.dp(10), a.dp(8), a.dp(10), 0);
        a.root.addView(box, lp);
        box.setOnClickListener(v -> {
            a.root.removeView(box);
            a.fromAlert(card.pool, "open");
        });
        if (Picks.on()) {
            box.setTranslationY(-a.dp(140));
            box.animate().translationY(0f).setDuration(220).setInterpolator(Motion.OUT).start();
        }
        box.postDelayed(() -> a.root.removeView(box), 6000);
    }
}
