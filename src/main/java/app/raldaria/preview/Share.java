/*
 * Renders a square 1080-pixel trade card onto a bitmap and passes it to the system share chooser.
 * The shorter card overloads all end in the last one, filling in defaults: no price path, one buy
 * and one sell timestamp, full growth and no art. send writes the bitmap as a PNG into the cache
 * "share" folder and shares a content URI under AUTH. The nested Files provider resolves that URI
 * back to the same folder and serves the file read-only. trade chains card and send, so a failure
 * in either shows the same notice. Which parts are drawn, and their colours, come from the
 * JSONObject returned by CardStyle.get.
 */
package app.raldaria.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Your trade, as a picture worth posting. Draws a card on a bitmap
 * (never waits on the network), then hands it to the system share sheet
 * through a small content provider.
 */
final class Share {

    // A trade card with no price line, fully grown.
    public static Bitmap card(Activity a, String tick, String id, double pct, double usd, boolean real, String who) {
        // Passing grow 1f draws the finished card, with the numbers at their full value and no
        // live tip. The null path skips the sparkline entirely.
        return card(a, tick, id, pct, usd, real, who, null, 0L, 0L, 1f);
    }

    // A single buy marker at `openedAt` and a single sell marker at `matchedAt`.
    public static Bitmap card(Activity a, String tick, String id, double pct, double usd, boolean real, String who,
                              List<double[]> path, long openedAt, long matchedAt, float grow) {
        return card(a, tick, id, pct, usd, real, who, path, openedAt, matchedAt, grow, null);
    }

    public static Bitmap card(Activity a, String tick, String id, double pct, double usd, boolean real, String who,
                              List<double[]> path, long openedAt, long matchedAt, float grow, Bitmap art) {
        // Each timestamp is wrapped in a one-element array. A zero timestamp stays in the array
        // but is skipped at marker time, because stamps <= 0 are ignored there.
        return card(a, tick, id, pct, usd, real, who, path, new long[]{openedAt}, new long[]{matchedAt}, grow, art);
    }

    // A trade card. `path` is a price series of {time, price} points (may be
    // null); `buyAt`/`sellAt` are the timestamps of the card's buy/sell
    // markers. `grow` (0..1) plays the grow-in: the line draws out across the
    // window and the numbers ease from zero up to the real pnl. `art`, when
    // given, replaces the chosen background.
    public static Bitmap card(Activity a, String tick, String id, double level, double usd0, boolean real, String who,
                              List<double[]> path, long[] buyAt, long[] sellAt, float grow, Bitmap art) {
        // grow-in: an ease-out cubic (1-(1-t)^3)
        float t = 1f - grow, e = 1f - t * t * t;
        // e runs from 0 at grow 0 to 1 at grow 1. For example, grow 0.5 gives t=0.5 and
        // e=1-0.125=0.875, so a level of 20 shows as 17.5.
        double pct = level * e, usd = usd0 * e;
        // All coordinates below are absolute pixels in this fixed square; cw repeats its size.
        Bitmap bmp = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        JSONObject st = CardStyle.get(a);

        int cw = 1080;
        // The base gradient is painted first so that background art and the scrim cover it. The
        // shader is cleared afterwards so later fills use a plain colour.
        p.setShader(new LinearGradient(0, 0, 0, cw, 0xFF0F0A17, 0xFF060606, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, cw, cw, p);
        p.setShader(null);

        // the given or chosen background as full-bleed art, dimmed so the type
        // stays legible; no background draws nothing at all
        Bitmap bg = art != null ? art : CardStyle.background(a);
        if (bg != null) {
            c.drawBitmap(bg, null, new RectF(0, 0, cw, cw), new Paint(Paint.FILTER_BITMAP_FLAG));
            Paint scrim = new Paint();
            // The dim fraction becomes the alpha byte over zero RGB, so the scrim darkens the art.
            // For example, dim 0.5 gives 127 << 24.
            scrim.setColor(((int) (CardStyle.dim(st) * 255f) << 24));
            c.drawRect(0, 0, cw, cw, scrim);
        }

        // The sign of the eased value picks the accent. At grow exactly 0 the eased pct is zero,
        // which counts as up, so a losing trade shows the up accent on that frame only.
        boolean up = pct >= 0;
        int accent = up ? CardStyle.up(st) : CardStyle.down(st);

        if (CardStyle.shows(st, "glow")) {
            p.setShader(new RadialGradient(cw / 2f, 600, 520, Ui.alpha(accent, .20f), 0, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, cw, cw, p);
            p.setShader(null);
        }

        // --- the edge rim ---
        if (CardStyle.shows(st, "edge")) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(6f);
            p.setColor(CardStyle.edge(st));
            c.drawRoundRect(new RectF(28, 28, cw - 28, cw - 28), 56f, 56f, p);
            p.setStyle(Paint.Style.FILL);
        }

        Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
        Typeface med = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        int pad = 96;

        // --- top: wordmark + mode tag ---
        p.setTypeface(bold);
        p.setTextSize(40);
        p.setLetterSpacing(.22f);
        p.setColor(0xFF7E41DD);
        if (CardStyle.shows(st, "brand")) c.drawText("KESTREL", pad, 150, p);
        // The letter spacing is reset here so that every later text draw uses normal spacing.
        p.setLetterSpacing(0f);

        String tag = real ? "REAL TRADE" : "PRACTICE";
        p.setTypeface(med);
        p.setTextSize(32);
        float tw = p.measureText(tag);
        // The pill's right edge sits pad from the card edge and its width is the text width plus
        // 48. Because the text starts at left+24, that leaves 24 px on each side.
        RectF pill = new RectF(cw - pad - tw - 48, 104, cw - pad, 164);
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
        pp.setStyle(Paint.Style.STROKE);
        pp.setStrokeWidth(3f);
        pp.setColor(real ? Ui.GREEN : 0xFF929292);
        if (CardStyle.shows(st, "tag")) {
            c.drawRoundRect(pill, 30, 30, pp);
            p.setColor(real ? Ui.GREEN : 0xFFBDBDBD);
            c.drawText(tag, pill.left + 24, 146, p);
        }

        // --- symbol ---
        // a real image only if it's already in cache - the share card never
        // blocks on the network; when there's no art the symbol takes its full
        // width instead of reserving space for a picture that isn't there
        boolean coin = CardStyle.shows(st, "coin");
        // The image cache is only consulted when the "coin" part is enabled.
        Bitmap logo = coin ? Img.cached(id) : null;
        int tx = pad;
        if (logo != null) {
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader sh = new BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // The scale makes the logo's shorter side span 130 px, the circle's diameter. The
            // translation puts the image's top-left at (pad, 265), the circle's bounding-box
            // corner (330-65=265).
            float s = 130f / Math.min(logo.getWidth(), logo.getHeight());
            m.setScale(s, s);
            m.postTranslate(pad, 265);
            sh.setLocalMatrix(m);
            lp.setShader(sh);
            c.drawCircle(pad + 65f, 330f, 65f, lp);
            // The symbol starts after the logo: 96 + 130 + 36 px gap = 262.
            tx = 262;
        }
        p.setTypeface(bold);
        p.setColor(0xFFEAEAEA);
        p.setTextSize(84);
        String sym = "$" + (tick == null ? "?" : tick.toUpperCase(Locale.US));
        // shrink to fit, never clip
        while (p.measureText(sym) > cw - tx - pad && p.getTextSize() > 40) {
            p.setTextSize(p.getTextSize() - 4);
        }
        // The symbol is sized even when "coin" is off, but it is drawn only when "coin" is on.
        if (coin) c.drawText(sym, tx, 360, p);

        // --- the number: pnl in dollars or percent, the other one below ---
        boolean bigUsd = CardStyle.bigUsd(st);
        // The big and sub lines swap which of signedMoney and pct each one shows.
        String big = bigUsd ? Ui.signedMoney(usd) : Ui.pct(pct);
        p.setColor(accent);
        p.setTextSize(220);
        // The number shrinks 8 px at a time from 220, down to no less than 80, to fit the 888 px
        // between both pads.
        while (p.measureText(big) > cw - pad * 2 && p.getTextSize() > 80) {
            p.setTextSize(p.getTextSize() - 8);
        }
        if (CardStyle.shows(st, "big")) c.drawText(big, pad, 660, p);

        p.setTypeface(med);
        p.setTextSize(72);
        if (CardStyle.shows(st, "sub")) c.drawText(bigUsd ? Ui.pct(pct) : Ui.signedMoney(usd),
                pad, 770, p);

        // --- trajectory sparkline ---
        if (path != null && path.size() >= 2) {
            // The time span comes from the first and last entries, so the series is taken to be in
            // time order.
            long t0 = (long) path.get(0)[0], t1 = (long) path.get(path.size() - 1)[0];
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (double[] s : path) { lo = Math.min(lo, s[1]); hi = Math.max(hi, s[1]); }
            // The range is floored at 2% of hi so a flat series never divides by zero. Prices map
            // from lo at y=940 up to a 140 px band; for example, all prices at 50 give rng 1 and a
            // line on the baseline.
            double rng = Math.max(hi - lo, hi * .02);
            Path sk = new Path();
            // only the part grown so far gets a line, ending at the growing tip
            int n = Math.max(2, Math.round(path.size() * grow));
            // px and py end up holding the last plotted point, which the live tip uses after the
            // loop.
            float px = pad, py = 940;
            for (int i = 0; i < n && i < path.size(); i++) {
                double[] s = path.get(i);
                // Time maps linearly onto the width between the pads. max(1) keeps a zero time
                // span from dividing by zero.
                px = pad + (cw - pad * 2) * (float) ((s[0] - t0) / Math.max(1, (double) (t1 - t0)));
                py = (float) (940 - (s[1] - lo) * 140 / rng);
                if (i == 0) sk.moveTo(px, py); else sk.lineTo(px, py);
            }
            Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
            sp.setStyle(Paint.Style.STROKE);
            sp.setStrokeWidth(5f);
            sp.setStrokeJoin(Paint.Join.ROUND);
            sp.setColor(Ui.alpha(accent, .9f));
            c.drawPath(sk, sp);
            sp.setStyle(Paint.Style.FILL);
            // buy and sell markers, each at the first point at or after its
            // time. A marker timestamped past the current grow front isn't
            // drawn yet on this frame.
            ArrayList<float[]> drawn = new ArrayList<>();
            int bN = buyAt == null ? 0 : buyAt.length, sN = sellAt == null ? 0 : sellAt.length;
            for (int i = 0; i < bN + sN; i++) {
                boolean buy = i < bN;
                long stamp = buy ? buyAt[i] : sellAt[i - bN];
                // Markers are skipped when their stamp is non-positive, before the series start,
                // or beyond the grow front. For example, t0=0, t1=1000 and grow 0.5 put the front
                // at 501.
                if (stamp <= 0 || stamp < t0
                        || stamp > (t1 - t0) * (double) grow + t0 + 1.0) continue;
                // the first point at or after the marker's time, else the last one
                int idx = path.size() - 1;
                // This is a linear scan for the first time >= stamp. Stamps past the last point
                // keep the fallback, the last index.
                for (int j = 0; j < path.size(); j++) {
                    if (path.get(j)[0] >= stamp) { idx = j; break; }
                }
                double[] pt = path.get(idx);
                float mx = pad + (cw - pad * 2) * (float) ((pt[0] - t0) / Math.max(1, (double) (t1 - t0)));
                float my = (float) (940 - (pt[1] - lo) * 140 / rng);
                // a second marker over an occupied spot hops right instead of
                // overprinting the first
                for (int tries = 0; tries < 8; tries++) {
                    boolean clash = false;
                    for (float[] d : drawn) if (Math.abs(d[0] - mx) < 40 && Math.abs(d[1] - my) < 40) { clash = true; break; }
                    if (!clash) break;
                    mx += 42;
                }
                drawn.add(new float[]{mx, my});
                sp.setColor(buy ? Ui.GREEN : Ui.RED);
                c.drawCircle(mx, my, 22f, sp);
                Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
                lp.setColor(0xFF090909);
                lp.setTextSize(26);
                lp.setTypeface(bold);
                lp.setTextAlign(Paint.Align.CENTER);
                // The +9 lowers the baseline so the letter sits centred in the 22 px circle.
                c.drawText(buy ? "B" : "S", mx, my + 9, lp);
            }
            // still growing: mark the live tip so the draw-out reads
            if (grow < 1f) { sp.setColor(0xFFFFFFFF); c.drawCircle(px, py, 8f, sp); }
        }

        // --- bottom: who (if set) + the origin ---
        p.setColor(0xFF929292);
        p.setTextSize(40);
        // A null or empty who draws an empty string, so the handle slot stays blank.
        if (CardStyle.shows(st, "name")) c.drawText(who == null || who.isEmpty() ? "" : "@" + who, pad, 970, p);
        p.setColor(0xFFBDBDBD);
        // The origin text is right-aligned by subtracting its measured width from the right pad.
        if (CardStyle.shows(st, "brand")) c.drawText("kestrel.example", cw - pad - p.measureText("kestrel.example"), 970, p);
        return bmp;
    }

    private Share() {}

    /**
     * Every call overwrites the same fixed file name, so a new share replaces the previous
     * picture. Any exception, including one from startActivity, ends in the same notice.
     */
    public static void send(Activity a, Bitmap bmp, String ticker, double pct) {
        try {
            File dir = new File(a.getCacheDir(), "share");
            dir.mkdirs();
            File f = new File(dir, "kestrel-trade.png");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            // The last path segment must equal the file name written above, since Files.file looks
            // it up by that segment inside cache/share.
            Uri uri = Uri.parse("content://" + AUTH + "/kestrel-trade.png");
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT,
                    "$" + ticker + " " + Ui.pct(pct) + " on Kestrel · kestrel.example")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI goes into the clip data so that the read-permission flag covers it for the
            // chooser and the target app.
            share.setClipData(ClipData.newRawUri("trade", uri));
            a.startActivity(Intent.createChooser(share, "Share your trade"));
        } catch (Exception x) {
            Picks.Note.make(a, "Couldn't make the picture.", 0).show();
        }
    }

    /**
     * Builds a finished card with no chart or art and sends it. send catches its own failures, so
     * this catch mainly covers errors thrown while drawing the card.
     */
    public static void trade(Activity a, String ticker, String id, double pct, double usd, boolean real, String who) {
        try {
            send(a, card(a, ticker, id, pct, usd, real, who), ticker, pct);
        } catch (Exception x) {
            Picks.Note.make(a, "Couldn't make the picture.", 0).show();
        }
    }

    // Minimal read-only provider serving files from the app's cache/share folder.
    static final String AUTH = "app.raldaria.preview.share";

    /**
     * Serves only files that already exist, read-only. insert, update and delete change nothing.
     */
    public static final class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The file opens read-only whatever mode m is requested.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            File f = file(u);
            if (f == null) throw new FileNotFoundException();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            File f = file(u);
            // The projection and selection are ignored and these two columns are always returned.
            // The cursor has one row when the file exists and is empty otherwise.
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            if (f != null) c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }
        @Override public String getType(Uri u) {
            // The type is chosen by extension alone, defaulting to PNG even for names with no
            // matching file.
            String name = u.getLastPathSegment();
            if (name == null) return "image/png";
            if (name.endsWith(".csv")) return "text/csv";
            if (name.endsWith(".txt")) return "text/plain";
            if (name.endsWith(".mp4")) return "video/mp4";
            if (name.endsWith(".webm")) return "video/webm";
            return "image/png";
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        private File file(Uri u) {
            String name = u.getLastPathSegment();
            // Names containing a slash or ".." return null, so only direct children of cache/share
            // resolve. A missing file also returns null, which openFile turns into
            // FileNotFoundException.
            if (name == null || name.contains("/") || name.contains("..")) return null;
            File f = new File(new File(getContext().getCacheDir(), "share"), name);
            return f.exists() ? f : null;
        }
    }
}
