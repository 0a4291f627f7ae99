/*
 * Stores the sharing-card style as one JSON object in a private preferences file, and builds a
 * settings page that edits it. The readers such as shows, up and dim supply a default when a key
 * is absent, so an empty object gives the default card. Chip taps save the shared style object and
 * rebuild the controls through paint. Colour, big-number and dim changes save and then refresh the
 * preview in place. Picked pictures and videos are copied on a worker thread into the app's files
 * directory, keeping only one of the two. The page is then reopened on the main thread, and
 * background() hands back the bitmap to draw behind a card, caching a still taken from the video.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** How the sharing card looks: which pieces show, what the big number is,
 *  what the card is drawn on, and the colours. Kept on this phone.
 */
final class CardStyle {

    /**
     * Every member is static, and the private constructor stops instances from being made.
     */
    private CardStyle() {}

    /** The pieces a card is made of: saved key, then label. */
    static final String[][] PIECES = {
            {"brand", "Raldaria name"},
            {"tag", "Practice / Real"},
            {"coin", "Coin"},
            {"big", "Big number"},
            {"sub", "Small number"},
            {"name", "Your @handle"},
            {"edge", "Card edge"},
            {"glow", "Glow"},
    };

    /** One-tap ways to lay the pieces out. */
    static final String[][] PRESETS = {
            {"full", "Everything", "brand,tag,coin,big,sub,name,edge,glow"},
            {"clean", "Clean", "brand,coin,big,sub,name,edge"},
            {"pnl", "Just P&L", "brand,coin,big,sub,edge"},
    };

    /** Colours offered when choosing a swatch. */
    static final int[] SWATCH = {
            0xFF2EE6A8, 0xFFF2554A, 0xFF7E41DD, 0xFF3FA9FF,
            0xFFF5C542, 0xFFFF5FB4, 0xFFEBEBEB,
    };

    /** Where the style is saved. */
    public static SharedPreferences prefs(Context c) {
        // The whole style lives as one JSON string under the key "s". resetStyle clears this
        // entire file.
        return c.getSharedPreferences("cardstyle", Context.MODE_PRIVATE);
    }

    /**
     * Parses a new object on every call, so changes to it persist only once passed to put. A
     * missing or unparsable string gives an empty object, and every reader then falls back to its
     * default.
     */
    public static JSONObject get(Context c) {
        try {
            return new JSONObject(prefs(c).getString("s", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * apply writes to disk later, but the in-memory preferences change at once, so a following get
     * already sees the new string.
     */
    public static void put(Context c, JSONObject s) {
        prefs(c).edit().putString("s", s.toString()).apply();
    }

    // ===== Reading a saved setting, with friendly defaults =====

    /** Whether one piece shows. Everything shows unless switched off. */
    public static boolean shows(JSONObject s, String piece) {
        // A missing "show" object means everything shows, and a key absent from it also counts as
        // on.
        JSONObject show = s.optJSONObject("show");
        return show == null || show.optBoolean(piece, true);
    }

    /** True when the big number shows dollars rather than the % move. */
    public static boolean bigUsd(JSONObject s) {
        // Anything other than "usd" means the % move, including a missing value or "pct".
        return "usd".equals(s.optString("big"));
    }

    /** How dark the background goes, 0 to 0.9. */
    public static float dim(JSONObject s) {
        // Nothing clamps the value here. The only writer on this page is the seek bar, which
        // stores 0 to 0.9.
        return (float) s.optDouble("dim", 0.55);
    }

    /**
     * Colours are stored as ARGB ints, with defaults taken from Ui.
     */
    public static int up(JSONObject s) {
        return s.optInt("up", Ui.GREEN);
    }

    public static int down(JSONObject s) {
        return s.optInt("down", Ui.RED);
    }

    /**
     * The default edge is PURPLE at alpha 0.7.
     */
    public static int edge(JSONObject s) {
        return s.optInt("edge", Ui.alpha(Ui.PURPLE, 0.7f));
    }

    /** Whether the shown pieces match a preset exactly, so its chip can
     *  fill in. */
    public static boolean presetIs(JSONObject s, String pieces) {
        // Both sides are wrapped in commas so a key only matches as a whole item. For example,
        // "brand,coin,big,sub,edge" becomes ",brand,coin,big,sub,edge,", and since ",tag," is
        // absent, tag must be off for a match. The first piece whose shown state differs from its
        // membership returns false.
        for (String[] p : PIECES) {
            String key = "," + p[0] + ",";
            if (shows(s, p[0]) != ("," + pieces + ",").contains(key)) return false;
        }
        return true;
    }

    // =====================================================================
    // The settings page
    // =====================================================================

    static final int PICK_BG = 7103;
    /**
     * These are the request codes handed to startActivityForResult for the picture and video
     * pickers.
     */
    static final int PICK_VID = 7104;
    /**
     * Holds the preview built by the most recent open. redraw does nothing while it is null.
     */
    static ImageView preview;

    /**
     * Pushes a new page holding the intro text, a 260dp square preview and a controls column that
     * paint fills. preview is assigned before paint runs because paint calls redraw at once.
     */
    public static void open(MainActivity activity) {
        LinearLayout page = activity.page("Card style");
        LinearLayout col = activity.column();
        col.setPadding(activity.dp(18), activity.dp(4), activity.dp(18), activity.dp(28));
        // A height of 0 with weight 1 lets the scroller take all the page height left over.
        page.addView(activity.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        activity.push(page);

        col.addView(Account.sub(activity,
                "How the picture looks when you share a trade. Kept on this phone."));

        preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                activity.dp(260), activity.dp(260));
        pp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(preview, pp);

        LinearLayout controls = activity.column();
        col.addView(controls);
        paint(activity, controls);
    }

    public static void paint(MainActivity a, LinearLayout col) {
        // Rebuilds every control from the saved style. col is the controls column, not the page,
        // so the preview stays in place.
        col.removeAllViews();
        JSONObject s = get(a);
        // Every listener below mutates this same captured s, and save writes it and refreshes the
        // preview.
        ActionRunner2 save = new ActionRunner2(a, 4, s);
        redraw(a);

        // One-tap layouts.
        col.addView(Journal.label(a, "Shortcuts"));
        LinearLayout pre = new LinearLayout(a);
        for (String[] p : PRESETS) {
            TextView chip = Journal.chip(a, p[1], presetIs(s, p[2]));
            // A preset replaces the whole show map, setting each piece true only if it is in the
            // preset list. The page is then rebuilt so the preset chip and piece chips all show
            // the new state.
            chip.setOnClickListener(new CardStyleClickListener(p, s, a, col));
            pre.addView(chip, Journal.gap(a));
        }
        col.addView(Journal.strip(a, pre));

        // Switch pieces on or off.
        col.addView(Journal.label(a, "What shows"));
        LinearLayout flags = a.column();
        LinearLayout row = null;
        for (int i = 0; i < PIECES.length; i++) {
            // Three chips go in each row, so i = 0, 3 and 6 start new rows, and eight pieces give
            // rows of 3, 3 and 2. Because i = 0 always creates a row first, row is never null when
            // used.
            if (i % 3 == 0) {
                row = new LinearLayout(a);
                row.setPadding(0, 0, 0, a.dp(6));
                flags.addView(Journal.strip(a, row));
            }
            String[] p = PIECES[i];
            TextView chip = Journal.chip(a, p[1], shows(s, p[0]));
            chip.setOnClickListener(new CardStyleClickListener(s, p, a, col));
            row.addView(chip, Journal.gap(a));
        }
        col.addView(flags);

        // The big number.
        col.addView(Journal.label(a, "Big number"));
        LinearLayout bigPick = new LinearLayout(a);
        TextView pct = Journal.chip(a, "% move", !bigUsd(s));
        TextView usd = Journal.chip(a, "Dollars", bigUsd(s));
        // Repaints the two chips directly rather than rebuilding the page, since only their
        // selection changes.
        pct.setOnClickListener(new CardClickDispatch(s, a, pct, usd, save, 0));
        usd.setOnClickListener(new CardClickDispatch(s, a, pct, usd, save, 1));
        bigPick.addView(pct, Journal.gap(a));
        bigPick.addView(usd, Journal.gap(a));
        col.addView(bigPick);

        // Colours for gains, losses and the card's edge.
        swatches(a, col, s, "Gains colour", "up", up(s), save);
        swatches(a, col, s, "Losses colour", "down", down(s), save);
        swatches(a, col, s, "Edge colour", "edge", edge(s), save);

        // Your own video or picture behind it.
        col.addView(Journal.label(a,
                vidFile(a).exists() ? "Background video" : "Background picture"));
        LinearLayout bgRow = new LinearLayout(a);
        bgRow.addView(Account.small(a, vidFile(a).exists() ? "Change video" : "Pick a video",
                new ButtonRouter(a, 11)), Journal.gap(a));
        bgRow.addView(Account.small(a, bgFile(a).exists() ? "Change picture" : "Pick a picture",
                new ButtonRouter(a, 12)), Journal.gap(a));
        // The remove button appears only when either background file exists.
        if (bgFile(a).exists() || vidFile(a).exists()) {
            bgRow.addView(Account.small(a, "Back to the sky",
                    new LayoutClick(a, col, 2)), Journal.gap(a));
        }
        col.addView(Journal.strip(a, bgRow));

        // The slider shows only when a background exists. Its 0 to 90 range maps to dim 0 to 0.9,
        // so a stored 0.55 gives progress 55 and the label "55%".
        if (bgFile(a).exists() || vidFile(a).exists()) {
            TextView dimLabel = Journal.label(a,
                    "How dark: " + Math.round(dim(s) * 100) + "%");
            col.addView(dimLabel);
            SeekBar bar = new SeekBar(a);
            bar.setMax(90);
            bar.setProgress(Math.round(dim(s) * 100));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar b, int p, boolean t) {
                    dimLabel.setText("How dark: " + p + "%");
                }
                public void onStartTrackingTouch(SeekBar b) {}
                // Saves only when the drag ends. While dragging, only the label text changes and
                // nothing is written.
                public void onStopTrackingTouch(SeekBar b) {
                    try { s.put("dim", b.getProgress() / 100.0); } catch (Exception ignored) {}
                    save.run();
                }
            });
            col.addView(bar);
        }

        View reset = Account.button(a, "Back to the original card", Ui.TEXT);
        reset.setOnClickListener(new LayoutClick(a, col, 3));
        col.addView(reset);
    }

    /** ActionRunner2 4: the style is saved and the preview drawn again. */
    static void saveAndRedraw(MainActivity a, JSONObject s) { put(a, s); redraw(a); }

    /**
     * CardStyleClickListener 0: a preset replaces the whole show map, setting each piece true only
     * if it is in the preset list. The page is then rebuilt so the preset chip and piece chips all
     * show the new state.
     */
    static void applyPreset(JSONObject s, String[] p, MainActivity a, LinearLayout col, View v) {
        try {
            JSONObject show = new JSONObject();
            for (String[] piece : PIECES) {
                show.put(piece[0], ("," + p[2] + ",").contains("," + piece[0] + ","));
            }
            s.put("show", show);
        } catch (Exception ignored) {}
        put(a, s);
        paint(a, col);
    }

    /** CardStyleClickListener 1: one piece on or off. */
    static void togglePiece(JSONObject s, String[] p, MainActivity a, LinearLayout col, View v) {
        try {
            JSONObject show = s.optJSONObject("show");
            if (show == null) { show = new JSONObject(); s.put("show", show); }
            // Flips the effective value. Since an absent key reads as true, the first tap on a
            // piece writes false.
            show.put(p[0], !shows(s, p[0]));
        } catch (Exception ignored) {}
        put(a, s);
        paint(a, col);
    }

    /**
     * CardClickDispatch 0: the big number is the % move. The two chips are repainted directly
     * rather than rebuilding the page, since only their selection changes.
     */
    static void selectPercent(JSONObject s, MainActivity a, TextView pct, TextView usd, ActionRunner2 save, View v) {
        try { s.put("big", "pct"); } catch (Exception ignored) {}
        Journal.paint(a, pct, true); Journal.paint(a, usd, false);
        save.run();
    }

    /** CardClickDispatch (any other kind): the big number is in dollars. */
    static void selectDollars(JSONObject s, MainActivity a, TextView pct, TextView usd, ActionRunner2 save, View v) {
        try { s.put("big", "usd"); } catch (Exception ignored) {}
        Journal.paint(a, usd, true); Journal.paint(a, pct, false);
        save.run();
    }

    /** A labelled row of colour dots; the one matching the current colour
     *  is ringed. */
    public static void swatches(MainActivity a, LinearLayout col, JSONObject s, String title,
                                String key, int current, Runnable save) {
        col.addView(Journal.label(a, title));
        LinearLayout row = new LinearLayout(a);
        List<View> dots = new ArrayList<>();
        for (int c : SWATCH) {
            View dot = new View(a);
            // Alpha is forced opaque on both sides, so the edge colour, stored with reduced alpha,
            // can still ring the dot of its swatch.
            dot.setBackground(Ui.box(a, c,
                    (c | 0xFF000000) == (current | 0xFF000000) ? 0xFFB8B8B8 : 0xFF2E2E2E, 999));
            dots.add(dot);
            // Each dot captures its own colour and the row's shared dots list, so one tap can
            // re-ring every dot in that row.
            dot.setOnClickListener(new RowClick(s, key, c, dots, a, save));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(30), a.dp(30));
            lp.rightMargin = a.dp(10);
            row.addView(dot, lp);
        }
        col.addView(row);
    }

    static void selectSwatch(JSONObject s, String k, int c,
                                     List<View> swatches, MainActivity a,
                                     Runnable save, View v) {
        // An edge colour is stored at alpha 0.8. Gains and losses colours are stored as the swatch
        // value unchanged.
        try { s.put(k, "edge".equals(k) ? Ui.alpha(c, 0.8f) : c); } catch (Exception ignored) {}
        for (int j = 0; j < swatches.size(); j++) {
            View o = swatches.get(j);
            // Relies on the dots list being in SWATCH order, as swatches builds it. Here the full
            // ints are compared, since c is itself a swatch value.
            int col = SWATCH[j];
            o.setBackground(Ui.box(a, col, col == c ? 0xFFB8B8B8 : 0xFF2E2E2E, 999));
        }
        save.run();
    }

    static void resetStyle(MainActivity a, LinearLayout col, View v) {
        // Clears every saved setting, deletes both background files and drops the cached still, so
        // the default card comes back. Deleting a missing file simply returns false.
        prefs(a).edit().clear().apply();
        bgFile(a).delete();
        vidFile(a).delete();
        vidStill = null;
        paint(a, col);
    }

    static void pickPicture(MainActivity a, View v) {
        // From API 33 the system photo picker is used, and older phones fall back to GET_CONTENT
        // with the same MIME filter.
        Intent i = Build.VERSION.SDK_INT >= 33
                ? new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // startActivityForResult throws when no app handles the intent, and the catch turns that
        // into a short note.
        try { a.startActivityForResult(i, PICK_BG); }
        catch (Exception e) {
            Picks.Note.make(a, "No picture picker on this phone.", 0).show();
        }
    }

    /** Videos ride the photo picker too, on phones that have it. */
    static void pickVideo(MainActivity a, View v) {
        Intent i = Build.VERSION.SDK_INT >= 33
                ? new Intent(MediaStore.ACTION_PICK_IMAGES).setType("video/*")
                : new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
        try { a.startActivityForResult(i, PICK_VID); }
        catch (Exception e) {
            Picks.Note.make(a, "No video picker on this phone.", 0).show();
        }
    }

    /**
     * Removes both backgrounds like resetStyle does, but keeps the saved colours and pieces.
     */
    static void removeBackground(MainActivity a, LinearLayout col, View v) {
        bgFile(a).delete();
        vidFile(a).delete();
        vidStill = null;
        paint(a, col);
    }

    /** DeferredAction (any other kind): the picked picture's outcome. */
    static void a(MainActivity a, boolean ok) { notifyBackgroundPicked(a, ok); }

    /** Back on the main thread once a picked picture has been saved or not. */
    private static void notifyBackgroundPicked(MainActivity a, boolean ok) {
        Picks.Note.make(a, ok ? "Background set." : "Couldn't use that picture.", 0).show();
        // On success the current page is popped and a fresh one opened, so the label, buttons and
        // slider reflect the new background.
        if (ok) { a.pop(); open(a); }
    }

    static void notifyVideoPicked(MainActivity a, String err, boolean ok) {
        Picks.Note.make(a, ok ? "Video background set." : err, 0).show();
        if (ok) { a.pop(); open(a); }
    }

    public static void picked(MainActivity a, Uri uri) {
        // Decoding and copying run off the main thread, and the result comes back through
        // Net.MAIN.post.
        new Thread(() -> processPickedImage(a, uri)).start();
    }

    public static void pickedVideo(MainActivity a, Uri uri) {
        new Thread(() -> processPickedVideo(a, uri)).start();
    }

    static void processPickedImage(MainActivity a, Uri uri) {
        boolean ok = false;
        try {
            android.graphics.BitmapFactory.Options o =
                    new android.graphics.BitmapFactory.Options();
            // The first pass reads only the width and height, without allocating pixels.
            o.inJustDecodeBounds = true;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(in, null, o);
            }
            // Big photos get scaled DOWN while reading, not at the end.
            int sample = 1;
            while (Math.min(o.outWidth, o.outHeight) / (sample * 2) >= 1080) sample *= 2;
            // sample is the largest power of two that still leaves the short side at least 1080.
            // For 4000x3000, 3000/2 = 1500 gives 2, but 3000/4 = 750 stops, so the image decodes
            // at 2000x1500.
            o = new android.graphics.BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap big;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                big = android.graphics.BitmapFactory.decodeStream(in, null, o);
            }
            // Crop to a square card.
            Bitmap sq = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(sq);
            // Taking the larger ratio makes the image cover the square, with the overhang centred
            // and cut. For 2000x1500, s = max(0.54, 0.72) = 0.72, giving 1440x1080 drawn from x =
            // -180.
            float s = Math.max(1080f / big.getWidth(), 1080f / big.getHeight());
            float w = big.getWidth() * s, h = big.getHeight() * s;
            c.drawBitmap(big, null, new android.graphics.RectF(
                    (1080 - w) / 2, (1080 - h) / 2, (1080 + w) / 2, (1080 + h) / 2),
                    new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
            try (FileOutputStream fo = new FileOutputStream(bgFile(a))) {
                // Writes JPEG at quality 86 over any earlier picture.
                sq.compress(Bitmap.CompressFormat.JPEG, 86, fo);
            }
            // The video must go, or background() would keep preferring it over the new picture.
            vidFile(a).delete();
            vidStill = null;
            ok = true;
        } catch (Exception ignored) {
        }
        // Any exception above leaves ok false. That includes a null bitmap from an undecodable
        // file, which throws at getWidth.
        final boolean done = ok;
        Net.MAIN.post(new DeferredAction(a, done, 2));
    }

    /** The still taken from the picked video, and the video's modified time
     *  it was taken at, so it is reused until the video changes. */
    static Bitmap vidStill;
    /**
     * This is the lastModified value of the video file at the moment vidStill was grabbed.
     */
    static long vidStillOf;

    static void processPickedVideo(MainActivity a, Uri uri) {
        boolean ok = false;
        String err = "Couldn't use that video.";
        File tmp = new File(a.getFilesDir(), "cardbg.mp4.part");
        try (InputStream in = a.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tmp)) {
            // The stream is copied in 64 KB chunks.
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The cap is 80 × 1024 × 1024 = 83,886,080 bytes, checked before the chunk that
                // crosses it is written. err is set before throwing so the catch leaves that
                // message in place.
                if (total > 80L * 1024 * 1024) {
                    err = "That video is too big (80 MB at most).";
                    throw new Exception("big");
                }
                out.write(buf, 0, n);
            }
            ok = true;
        } catch (Exception ignored) {
        }
        // A failed or oversize copy is deleted, so a partial file never becomes the background.
        if (ok) ok = tmp.renameTo(vidFile(a));
        if (!ok) tmp.delete();
        else {
            // One background at a time, so a picture does not linger.
            bgFile(a).delete();
            // The old still is dropped so the next background() call grabs one from the new file.
            vidStill = null;
        }
        final boolean done = ok;
        final String message = err;
        Net.MAIN.post(() -> notifyVideoPicked(a, message, done));
    }

    /** The picture behind a card: a still from the picked video, the picked
     *  picture, or null for none. The video still is grabbed once and reused
     *  until the video changes. */
    public static Bitmap background(Context c) {
        File v = vidFile(c);
        if (v.exists()) {
            // The cache is used only while the file's modified time still matches the one
            // recorded.
            if (vidStill != null && vidStillOf == v.lastModified()) return vidStill;
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(v.getAbsolutePath());
                // Half a second in, so a black fade-in at frame one is skipped.
                Bitmap frame = r.getFrameAtTime(500_000,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // getFrameAtTime takes microseconds, so 500_000 means 0.5 s, and CLOSEST_SYNC
                // returns the nearest sync frame. A null frame or an exception falls through to
                // the picture file.
                if (frame != null) {
                    vidStill = cover(frame, 1080);
                    vidStillOf = v.lastModified();
                    return vidStill;
                }
            } catch (Exception ignored) {
            } finally {
                // The retriever is released on every path, and a failure to release is ignored.
                try { r.release(); } catch (Exception ignored) {}
            }
        }
        // Reached when there is no video or no still could be taken from it.
        File f = bgFile(c);
        if (!f.exists()) return null;
        try {
            // The saved picture is already a 1080 square, so it is decoded as is. A missing or bad
            // file gives null.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    /** Scale a picture to fill a square, then cut the overhang. */
    public static Bitmap cover(Bitmap b, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // Uses the same cover math as the picked picture. For a 1920x1080 frame and size 1080, s =
        // max(0.5625, 1) = 1, so it draws 1920 wide from x = -420.
        float s = Math.max(size / (float) b.getWidth(), size / (float) b.getHeight());
        float w = b.getWidth() * s, h = b.getHeight() * s;
        c.drawBitmap(b, null,
                new RectF((size - w) / 2, (size - h) / 2, (size + w) / 2, (size + h) / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Both files have fixed names in private app storage, so each new pick overwrites the last.
     */
    public static File bgFile(Context c) {
        return new File(c.getFilesDir(), "cardbg.jpg");
    }

    public static File vidFile(Context c) {
        return new File(c.getFilesDir(), "cardbg.mp4");
    }

    /** Draws a sample card with the current style into the preview, if the
     *  page is open. */
    public static void redraw(MainActivity a) {
        // Reads the static field once, so the null check and the use see the same view.
        ImageView preview = CardStyle.preview;
        if (preview == null) return;
        // The sample arguments are fixed apart from the user's handle, so redraws differ only by
        // what has been saved since.
        preview.setImageBitmap(Share.card(a, "ZOLT", "", 42.0, 84.0, true, a.myHandle()));
    }
}
