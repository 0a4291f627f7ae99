/*
 * Shows token pictures and person avatars in ImageViews, and finds a picture address for each
 * Solana mint when none is known. A view's tag records which picture it waits for, and every async
 * step checks that tag again before painting, so a reused view never shows a stale picture.
 * Loading runs on PICS: memory cache first, then the disk copy, then each address from hosts, and
 * the decoded bitmap is scaled down toward the wanted size. When a picture is missing or fails,
 * the chain goes DexScreener, then Jupiter, then GeckoTerminal. DEAD, TRIED, JUP_TRIED and ASKING
 * keep each source from being asked twice. Mint-to-address results live in MINT_PIC and are
 * written to a tab-separated file a few seconds after a change.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads coin and profile pictures, remembers which picture each mint has, and keeps
 *  loaded pictures on disk so they show at once next time. */
final class Img {

    private Img() {}

    /** Addresses to try for a picture, in order.  IPFS links also go through the
     *  Filebase gateway: first for most links, second for pinata ones. */
    public static List<String> hosts(String url) {
        ArrayList<String> order = new ArrayList<>();
        int at = url.indexOf("/ipfs/");
        String cid = url.startsWith("ipfs://") ? url.substring(7)
                   : at >= 0                   ? url.substring(at + 6) : null;
        // Without a content id the address is tried alone, as given; an empty id, as in an address
        // ending in /ipfs/, counts the same.
        if (cid == null || cid.isEmpty()) { order.add(url); return order; }
        String files = "https://ipfs.filebase.io/ipfs/".concat(cid);
        if (url.contains("pinata")) { order.add(url); order.add(files); }
        else { order.add(files); if (!url.startsWith("ipfs://")) order.add(url); }
        return order;
    }

    /** sets the picture, putting a letter placeholder behind it first */
    public static void coin(ImageView view, int size, String mint, String name) {
        // The letter goes in as the background before loading, so it shows until a bitmap arrives
        // and unletter swaps it out.
        letter(view, name);
        coin(view, size, mint);
    }

    /**
     * A plain load with no mint: no disk copy, and nothing runs when it fails.
     */
    public static void into(ImageView view, String source, int size) { into(view, source, size, (Runnable) null); }

    public static void into(ImageView view, String source, int size, String mint, String name) {
        letter(view, name);
        into(view, source, size, mint);
    }

    public static void coin(ImageView view, int size, String mint) {
        // An empty mint leaves the view untouched, placeholder included.
        if (mint == null || mint.isEmpty()) return;
        String saved = mintPic(view.getContext(), mint);
        // The tag holds the mint, not an address, while the lookup runs; applyMintedPic compares
        // against it, and any newer into call on this view replaces it.
        view.setTag(mint);
        // an empty saved value means the coin is known to have no picture
        if (saved != null) {
            // A known-empty entry passes null, which clears the picture and goes straight to the
            // Jupiter and GeckoTerminal fallbacks.
            into(view, saved.isEmpty() ? null : saved, size, mint);
            return;
        }
        // look the picture up first, then paint it if the view still shows this coin
        batchPics(view.getContext(), Collections.singletonList(mint), new DeferredRunner(mint, view, size, 1));
    }

    /**
     * Loads with the disk copy kept and, on failure, runs the fallback chain through intoAfterJupLookup.
     */
    public static void into(ImageView view, String source, int size, String mint) {
        if (mint == null || mint.isEmpty()) { into(view, source, size); return; }
        String saved = mintPic(view.getContext(), mint);
        // A saved address wins only when the given one is missing or has already failed, so a good
        // caller address is never replaced; for example, a source in DEAD with saved X loads X.
        if (saved != null && !saved.isEmpty() && (source == null || source.isEmpty() || DEAD.contains(source)))
            source = saved;
        // when this picture does not load, ask Jupiter and then GeckoTerminal for another
        String first = source;
        // first is the possibly replaced source; it becomes the failed address that
        // intoAfterJupLookup (ImageTask 1) marks dead.
        Runnable sets = new ImageTask(first, view, size, mint);
        // With nothing to load, the view is cleared and tagged with that same empty value, so the
        // tag check in onJupPic still matches it.
        if (source == null || source.isEmpty()) {
            view.setTag(source); view.setImageBitmap(null); sets.run();
        } else into(view, source, size, sets, true);
    }

    /** the same, and runs done when the picture does not load */
    private static void into(ImageView view, String source, int size, Runnable done) { into(view, source, size, done, false); }

    /** @param keep also keep the loaded picture on disk and look there first */
    private static void into(ImageView view, String source, int size, Runnable done, boolean keep) {
        view.setTag(source);                // marks which picture this view waits for
        view.setImageBitmap(null);          // so a picture that was here does not stay
        // An empty source only clears the view; done does not run.
        if (source == null || source.isEmpty()) return;
        Bitmap here = CACHE.get(source);
        // Cancelling the animation and setting alpha to 1 stops a fade that is still running from
        // an earlier picture on this view.
        if (here != null) { view.animate().cancel(); view.setAlpha(1f); unletter(view); view.setImageBitmap(here); return; }   // no fade for a picture already in memory
        Context app = view.getContext().getApplicationContext();
        // data: addresses are decoded from the string itself, so they skip the disk copy both
        // ways.
        boolean store = keep && !source.startsWith("data:");
        // PICS takes the newest task first, so the pictures asked for last load before older
        // requests.
        PICS.execute(() -> {
            if (!source.equals(view.getTag())) return;     // the view moved on to another picture
            Bitmap made = null;
            // The disk is looked at only when keep was asked; a file that does not decode leaves
            // made null and falls through to the network.
            if (store) try { File file = keptFile(app, source, size);
                if (file.exists()) made = BitmapFactory.decodeFile(file.getPath()); }
                catch (Exception ignore) { made = null; }
            if (made != null) { CACHE.put(source, made);
                Bitmap kept = made;
                // Painted through Net.MAIN, and only if the tag still names this source.
                Net.MAIN.post(new TaskRunnable(source, view, kept, 8));
                return; }
            try { byte[] bytes = null;
                if (!source.startsWith("data:")) {
                    // try each address in turn until one gives bytes
                    for (String via : hosts(source)) {
                        // Reset for each host, so a host that throws leaves no bytes from an
                        // earlier one.
                        bytes = null;
                        try { bytes = Net.fetchPic(via); } catch (Exception ignore) {}
                        if (bytes != null && bytes.length > 0) break;
                    }
                    // Every host threw or gave nothing: the IOException lands in the catch below,
                    // so made stays null and done runs.
                    if (bytes == null) throw new IOException("no picture"); }
                else bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
                // Any failure in fetching, base64 or decoding ends with made null.
                made = decode(bytes, size);
            } catch (Exception e) { made = null; }
            // The memory copy is keyed by source alone, so a later request at another size reuses
            // it; only the disk file name includes the size.
            if (made != null) CACHE.put(source, made);
            // Only a freshly fetched picture is written to disk; one read from disk has already
            // returned above.
            if (made != null && store) keep(app, source, size, made);
            Net.MAIN.post(new ArgsTask(source, view, made, done, 15));
        });
    }

    /** TaskRunnable 8: a picture read from disk shows if the view still waits for it. */
    static void showIfTagged(String source, ImageView view, Bitmap kept) {
        if (source.equals(view.getTag())) show(view, kept);
    }

    /** ArgsTask 15: a loaded picture shows if the view still waits for it; a failure runs done. */
    static void showBitmapOrRunFallback(String source, ImageView view, Bitmap got, Runnable done) {
        if (source.equals(view.getTag()) && got != null) { show(view, got); return; }
        // done runs only for a failure while the view still waits for this source, so a view
        // that moved on starts no lookups.
        if (got == null && done != null && source.equals(view.getTag())) done.run();
    }

    /** ImageTask 1: marks the failed picture and asks Jupiter for another; GeckoTerminal comes after */
    static void intoAfterJupLookup(ImageView view, int size, String failed, String mint) {
        // Marking the address dead makes later into calls for this mint prefer a saved address,
        // and lets onJupSearchResult overwrite it.
        if (failed != null && !failed.isEmpty()) DEAD.add(failed);
        // gecko is the last fallback, used when Jupiter gives nothing new.
        Consumer<String> gecko = new ImageConsumer(failed, view, size, 1);
        jupSoon(view.getContext(), mint, found -> onJupPic(view, failed, mint, gecko, size, found));
    }

    private static void onJupPic(ImageView view, String failed, String mint, Consumer<String> gecko, int size, String found) {
        Object tag = view.getTag();
        // Stops unless the view still waits for the failed picture; a null tag matches only a null
        // or empty failed address.
        if (tag == null ? failed != null && !failed.isEmpty() : !tag.equals(failed)) return;
        // A Jupiter answer counts only when it is new and not known dead; it loads with the disk
        // copy kept, and its own failure goes to markDeadAndGecko.
        if (found != null && !found.isEmpty() && !found.equals(failed) && !DEAD.contains(found)) {
            into(view, found, size, new ImageTask(found, view, mint, size), true);
            return;
        }
        // Attempt 0 joins any GeckoTerminal lookup already running for this mint.
        geckoPic(view.getContext(), mint, 0, gecko);
    }

    /** ImageTask 0: the Jupiter picture did not load either: mark it and ask GeckoTerminal */
    static void markDeadAndGecko(ImageView view, int size, String failed, String mint) {
        // Marking the Jupiter address dead lets a later Jupiter answer replace it in MINT_PIC.
        DEAD.add(failed);
        geckoPic(view.getContext(), mint, 0, new ImageConsumer(failed, view, size, 0));
    }

    /** ImageConsumer 0: GeckoTerminal's picture after a failed Jupiter one. The picked address
     *  loads without a mint or done, so a failure here ends the chain. */
    static void intoFallbackIfChanged(ImageView view, int size, String failed, String picked) {
        if (picked != null && !picked.isEmpty() && !picked.equals(failed) && failed.equals(view.getTag()))
            into(view, picked, size);
    }

    /** ImageConsumer 1: paints the found picture if the view still waits for the failed one */
    static void intoFallbackIfUntagged(ImageView view, int size, String failed, String found) {
        if (found != null && !found.isEmpty() && !found.equals(failed)) {
            Object tag = view.getTag();
            // The same tag rule as in onJupPic; the found picture loads with no further fallback.
            if (tag == null ? failed == null || failed.isEmpty() : tag.equals(failed)) into(view, found, size);
        }
    }

    private static Bitmap decode(byte[] bytes, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        int sample = 1;
        // The first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // A size of zero or less is taken as 1.
        int least = Math.max(size, 1);
        // halve while both sides stay at least the wanted size
        while (bounds.outWidth / (sample * 2) >= least && bounds.outHeight / (sample * 2) >= least) sample *= 2;
        // Example: a 1000 by 800 source at size 200 goes from sample 1 to 2 to 4, giving 250 by
        // 200, and stops because 125 is below 200.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * LruCache rejects a null key, so null is answered here.
     */
    public static Bitmap cached(String source) {
        if (source == null) return null;
        return CACHE.get(source);
    }

    private static void show(ImageView view, Bitmap bitmap) {
        unletter(view);
        view.setImageBitmap(bitmap);
        // The 180 ms fade starts from alpha 0, and only when Ui.MOTION is not 2 and the view is
        // attached; the end action pins alpha at 1.
        if (Ui.MOTION != 2 && view.isAttachedToWindow()) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(180L).withEndAction(new RunDispatcher(3, view)).start();
        }
    }

    /** RunDispatcher 3: the fade's end pins alpha at 1. */
    static void resetAlpha(ImageView view) { view.setAlpha(1f); }

    /** How many mint pictures MINT_PIC remembers. */
    static final int KEEP_PICS = 3000;

    /**
     * One file for each source and size, named from the source's hash code and length; the size
     * part keeps copies scaled differently apart.
     */
    private static File keptFile(Context ctx, String source, int size) {
        return new File(new File(ctx.getCacheDir(), "pics"), Integer.toHexString(source.hashCode()) + "_" + source.length() + "_" + size + ".webp");
    }

    /**
     * Set once the first write reaches the prune step, so later writes in this run skip listing
     * the folder.
     */
    private static boolean pruned;
    /** keeps a loaded picture in the cache folder.  Once per run, a folder of more than
     *  600 files is cut to the newest 400. */
    private static void keep(Context ctx, String source, int size, Bitmap made) {
        try { File file = keptFile(ctx, source, size);
            File folder = file.getParentFile();
            if (folder != null && !folder.exists()) folder.mkdirs();
            // Writing to a .tmp file and then renaming means into never decodes a half-written
            // file; if the rename fails, the temp file is removed and nothing is kept.
            File writing = new File(file.getPath() + ".tmp");
            // From API 30 the lossy WebP format is named explicitly; older releases use the plain
            // WEBP constant, both at quality 90.
            try (FileOutputStream out = new FileOutputStream(writing))
                { made.compress(Build.VERSION.SDK_INT >= 30 ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP, 90, out); }
            if (!writing.renameTo(file)) writing.delete();
            if (pruned || folder == null) return;
            pruned = true;
            File[] kept = folder.listFiles();
            if (kept == null || kept.length <= 600) return;
            Arrays.sort(kept, new ComparatorDispatcher(16));
            // Sorted oldest first: 700 files lose the first 300 and keep the 400 newest.
            for (int i = 0; i < kept.length - 400; i++) kept[i].delete();
        } catch (Exception ignore) {}
    }

    /** ComparatorDispatcher 16: kept files, oldest first. */
    static int compareByLastModified(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }

    /** Decoded pictures in memory, up to 24 MB. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Counting pixel bytes makes the limit about memory, not about how many pictures: a 200 by
        // 200 picture at 4 bytes per pixel takes 160,000 bytes, so about 157 fit.
        @Override public int sizeOf(String source, Bitmap bitmap) { return bitmap.getByteCount(); }
    };

    /** Loads pictures; the newest request goes first. */
    static final ThreadPoolExecutor PICS = new ThreadPoolExecutor(6, 6, 30L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>() {
        // Sending offer to the front makes the queue last-in first-out; the executor queues tasks
        // this way once all six threads are busy.
        @Override public boolean offer(Runnable task) { return offerFirst(task); }
    });

    /** mint -> picture address; an empty value is a coin known to have no picture.
     *  Forgets the least recently used mints past KEEP_PICS. */
    private static final LinkedHashMap<String, String> MINT_PIC = new LinkedHashMap<String, String>(512, 0.75f, true) {
        // With access order on, each get counts as a use, so mintPic lookups keep a mint alive;
        // the 3001st entry pushes out the least recently used one.
        @Override public boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > KEEP_PICS; }
    };
    /** picture addresses that failed to load */
    private static final Set<String> DEAD = new HashSet<>();

    /** callers waiting on a GeckoTerminal lookup, by mint, so one mint is asked only once at a time */
    private static final Map<String, List<Consumer<String>>> ASKING = new HashMap<>();

    /** mints already asked of DexScreener */
    private static final Set<String> TRIED = new HashSet<>();

    /**
     * Set before reading, so a failed read is not retried in this run.
     */
    private static boolean picsRead;

    /** reads the saved mint pictures once, and drops the old preferences store */
    private static void readPics(Context ctx) {
        if (picsRead) return;
        picsRead = true;
        Context app = ctx.getApplicationContext();
        File file = new File(app.getFilesDir(), "pics.txt");
        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                // The file is written in MINT_PIC's recency order, so putting lines back in file
                // order restores that order.
                for (String line; (line = in.readLine()) != null; ) {
                    int t = line.indexOf('\t');
                    // A line is mint, tab, address; a line with no tab, with the tab first, or
                    // with the tab last is skipped, so empty values never come back from disk.
                    if (t > 0 && t < line.length() - 1) MINT_PIC.put(line.substring(0, t), line.substring(t + 1));
                }
            } catch (Exception ignore) {}
        }
        // The old preferences store is deleted on Net.POOL, and only while its file still exists.
        if (new File(app.getApplicationInfo().dataDir, "shared_prefs/pics.xml").exists()) {
            Net.POOL.execute(new ContextRunnable(app, 2));
        }
    }

    /** ContextRunnable 2: drops the old preferences store. */
    static void deleteLegacyPrefs(Context app) {
        try { app.deleteSharedPreferences("pics"); } catch (Throwable ignore) {}
    }

    /**
     * True while a save is waiting; savePicsNow clears it, so the next change schedules another.
     */
    private static boolean picsSaving;

    /** writes MINT_PIC to disk five seconds after the first change */
    private static void savePicsSoon(Context ctx) {
        if (picsSaving) return;
        picsSaving = true;
        Context app = ctx.getApplicationContext();
        // Changes made within the five seconds go into this same save, because savePicsNow reads
        // MINT_PIC when it runs.
        Net.MAIN.postDelayed(new ContextRunnable(app, 1), 5000L);
    }

    /** ContextRunnable 1: writes MINT_PIC out. */
    static void savePicsNow(Context ctx) {
        picsSaving = false;
        // The text is built from the current map here, and only the finished bytes go to Net.POOL,
        // so the writer never touches MINT_PIC.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : MINT_PIC.entrySet()) {
            // Empty no-picture marks are not saved, so those mints are looked up again on the next
            // run.
            if (e.getValue() == null || e.getValue().isEmpty()
                    || e.getValue().indexOf('\n') >= 0) continue;   // only real pictures that fit on one line
            sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        Net.POOL.execute(new ActionRunner2(ctx, 15, bytes));
    }

    /** writes through a temporary file, then moves it in place */
    static void writePicsFile(Context ctx, byte[] bytes) {
        try { File file = new File(ctx.getFilesDir(), "pics.txt");
              File writing = new File(ctx.getFilesDir(), "pics.txt.tmp");
              try (FileOutputStream out = new FileOutputStream(writing)) { out.write(bytes); }
              // When the rename over the old file fails, the old file is deleted and the rename
              // tried once more.
              if (!writing.renameTo(file)) { file.delete(); writing.renameTo(file); }
        } catch (Exception ignore) {}
    }

    /** round placeholder with the first letter of a name */
    public static final class Letter extends Drawable {
        /**
         * At most one upper-cased character, which may be a surrogate pair; empty when the name
         * has none.
         */
        final String ch;
        /**
         * The background unletter puts back once a picture shows.
         */
        final Drawable plain;
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG),
                    ink  = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Read only in onBoundsChange, so it must be set before the drawable first gets its
         * bounds.
         */
        boolean purple;

        public Letter(Context ctx, String name) {
            // Leading dollar signs are dropped, so a name $ABC shows A.
            String n = name == null ? "" : name.trim(); while (n.startsWith("$")) n = n.substring(1);
            // codePointAt with toChars keeps a character outside the basic plane whole instead of
            // splitting it.
            ch = n.isEmpty() ? "" : new String(Character.toChars(n.codePointAt(0))).toUpperCase(Locale.US);
            fill.setColor(0xFF1C1C1C);
            // The ring is one density unit wide, never under one pixel.
            ring.setStyle(Paint.Style.STROKE); ring.setColor(0xFF2A2A2A); ring.setStrokeWidth(Math.max(1f, ctx.getResources().getDisplayMetrics().density));
            ink.setColor(0xFF9A9A9A); ink.setTextAlign(Paint.Align.CENTER);
            ink.setTypeface(Typeface.create(Typeface.create(Ui.family(false), Typeface.NORMAL), 600, false));
            plain = Ui.box(ctx, Ui.RAISE, 0, 999);
        }
        @Override public void draw(Canvas c) {
            // r is half the shorter side, so the circle fits bounds that are not square.
            Rect b = getBounds(); float cx = b.exactCenterX(), cy = b.exactCenterY(), r = Math.min(b.width(), b.height()) / 2f;
            c.drawCircle(cx, cy, r, fill);
            // Insetting by half the stroke keeps the ring inside the bounds.
            c.drawCircle(cx, cy, r - ring.getStrokeWidth() / 2f, ring);
            if (ch.isEmpty()) return;
            // Text size is 42 percent of the diameter: a 48 px circle gets about 20 px text.
            ink.setTextSize(r * 2f * 0.42f);
            Paint.FontMetrics m = ink.getFontMetrics();
            c.drawText(ch, cx, cy - (m.ascent + m.descent) / 2f, ink);          // centers the text vertically
        }
        @Override public void onBoundsChange(Rect bounds) {
            if (!purple) return;
            // The gradient runs corner to corner of the new bounds, so it is rebuilt on every
            // bounds change; the ring is hidden and the letter lightened.
            fill.setShader(new LinearGradient(bounds.left, bounds.top,
                    bounds.right, bounds.bottom, 0xFFA074E6, 0xFF5E21BD, Shader.TileMode.CLAMP));
            ring.setColor(0x00000000);
            ink.setColor(0xFFE6DAF9);
        }
        /**
         * Alpha goes to all three paints; a color filter is ignored.
         */
        @Override public void setAlpha(int a) { fill.setAlpha(a); ring.setAlpha(a); ink.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    public static void letter(ImageView view, String name) {
        // A new Letter every call, so a purple one from profile is replaced by a plain one.
        view.setBackground(new Letter(view.getContext(), name));
    }

    /** a person's picture, or the first letter of the name when there is none */
    public static void person(ImageView view, String image, int size, String name) {
        // Leading @ signs are dropped before the letter is taken.
        String n = name == null ? "" : name.trim();
        while (n.startsWith("@")) n = n.substring(1);
        // The text null counts as no picture; clearing the tag makes any load still running for
        // this view drop its result.
        if (image == null || image.isEmpty() || "null".equals(image)) {
            view.setTag(null); view.setImageDrawable(null); letter(view, n);
        }
        else { unletter(view); into(view, image, size); }
    }

    /** like person, with a purple letter placeholder */
    public static void profile(ImageView view, String image, int size, String name) {
        // person runs first; only when it leaves a letter is that letter rebuilt, with purple set
        // before setBackground so the gradient is made once the bounds arrive.
        person(view, image, size, name);
        if (view.getBackground() instanceof Letter) {
            Letter old = (Letter) view.getBackground();
            Letter w = new Letter(view.getContext(), old.ch); w.purple = true;
            view.setBackground(w);
        }
    }

    /** swaps the letter placeholder for its plain background */
    private static void unletter(ImageView view) {
        // Only a Letter is swapped; any other background stays.
        if (view.getBackground() instanceof Letter) view.setBackground(((Letter) view.getBackground()).plain);
    }

    /** looks up pictures for mints we have none for, on DexScreener in groups of 30;
     *  the ones it has no picture for go on to Jupiter */
    public static void batchPics(Context ctx, Collection<String> mints, Runnable onResult) {
        ArrayList<String> left = new ArrayList<>();
        // Only mints whose picture is unknown or empty and never tried are asked; TRIED.add both
        // tests and records.
        for (String m : mints) if (m != null && !m.isEmpty()) { String saved = mintPic(ctx, m);
            if ((saved == null || saved.isEmpty()) && TRIED.add(m)) left.add(m); }
        // When no mint qualifies, onResult runs at once.
        if (left.isEmpty()) { if (onResult != null) onResult.run(); return; }
        Context app = ctx.getApplicationContext();
        // Example: 65 mints become requests of 30, 30 and 5, and each answer goes on separately,
        // so onResult can run once for each group.
        for (int i = 0; i < left.size(); i += 30) {
            List<String> chunk = left.subList(i, Math.min(left.size(), i + 30));
            Net.get("https://api.dexscreener.com/tokens/v1/solana/" + String.join(",", chunk), null,
                new ImageDoneCallback(app, chunk, onResult));
        }
    }

    /** ImageDoneCallback 0: DexScreener's pictures for a group; the rest go to Jupiter. */
    static void onDexscreenerBatch(Context ctx, List<String> mints, Runnable onResult, String body, Exception error) {
        boolean changed = false;
        // A failed request leaves body null, so every mint in the group goes on to Jupiter.
        if (body != null) {
            try {
                // Each element is a pair holding baseToken.address and info.imageUrl; a mint with
                // several pairs keeps the first picture, since later pairs find it filled.
                JSONArray pairs = new JSONArray(body);
                for (int i = 0; i < pairs.length(); i++) {
                    JSONObject pair = pairs.getJSONObject(i);
                    JSONObject token = pair.optJSONObject("baseToken");
                    JSONObject info = pair.optJSONObject("info");
                    String mint = token == null ? "" : token.optString("address", "");
                    String pic = info == null ? "" : info.optString("imageUrl", "");
                    // A picture is only filled in, never replaced, though an empty no-picture mark
                    // may be overwritten.
                    if (!mint.isEmpty() && !pic.isEmpty()
                            && (!MINT_PIC.containsKey(mint) || MINT_PIC.get(mint).isEmpty())) {
                        MINT_PIC.put(mint, pic);
                        changed = true;
                    }
                }
            } catch (Exception ignore) {}
        }
        if (changed) savePicsSoon(ctx);
        ArrayList<String> missing = new ArrayList<>();
        for (String mint : mints) {
            String pic = MINT_PIC.get(mint);
            if (pic == null || pic.isEmpty()) missing.add(mint);
        }
        // onResult runs here only when DexScreener covered the whole group; otherwise onJupBatchResult
        // runs it.
        if (missing.isEmpty()) {
            if (onResult != null) onResult.run();
            return;
        }
        jupPics(ctx, missing, onResult);
    }

    public static void jupPics(Context context, List<String> mints, Runnable onResult) {
        Context app = context.getApplicationContext();
        // All mints go in one search joined by commas; when called from batchPics that is at most
        // 30.
        Net.get("https://datapi.jup.ag/v1/assets/search?query=" + String.join(",", mints), null,
                new ImageDoneCallback(mints, app, onResult));
    }

    /** ImageDoneCallback 1: Jupiter's icons for the mints DexScreener had no picture for. */
    static void onJupBatchResult(Context ctx, List<String> mints, Runnable onResult, String body, Exception error) {
        boolean changed = false;
        if (body != null) {
            try {
                JSONArray assets = new JSONArray(body);
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    String id = asset.optString("id", "");
                    String icon = asset.optString("icon", "");
                    // Only asked mints are taken, and a saved picture is never replaced.
                    if (!id.isEmpty() && !icon.isEmpty() && mints.contains(id)) {
                        String had = MINT_PIC.get(id);
                        if (had == null || had.isEmpty()) {
                            MINT_PIC.put(id, icon);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ignore) {}
        }
        if (changed) savePicsSoon(ctx);
        // onResult runs even when the request failed or found nothing.
        if (onResult != null) onResult.run();
    }

    /** paints known pictures at once; the rest are asked of DexScreener in groups of 30,
     *  then of GeckoTerminal */
    public static void coins(Context context, List<ImageView> views, List<String> mints, int size) {
        ArrayList<String> missing = new ArrayList<>();
        // views and mints are parallel lists by index; a mint shared by several views is asked
        // only once.
        for (int i = 0; i < views.size(); i++) {
            String mint = mints.get(i);
            if (mint != null && !mint.isEmpty()) {
                String saved = mintPic(context, mint);
                // A known picture loads at once through the fallback path; an empty mark counts as
                // missing and is asked again.
                if (saved != null && !saved.isEmpty()) into(views.get(i), saved, size, mint);
                else { views.get(i).setTag(mint); if (!missing.contains(mint)) missing.add(mint); }
            }
        }
        if (missing.isEmpty()) return;
        Context app = context.getApplicationContext();
        for (int i = 0; i < missing.size(); i += 30) {
            // A copy of the group, so each callback holds its own list.
            ArrayList<String> chunk = new ArrayList<>(missing.subList(i, Math.min(missing.size(), i + 30)));
            // TRIED is only recorded here, not checked, so coins asks again for mints that
            // batchPics already tried.
            TRIED.addAll(chunk);
            Net.get("https://api.dexscreener.com/tokens/v1/solana/" + String.join(",", chunk), null,
                    new ImgDoneHandler(chunk, app, views, mints, size));
        }
    }

    /** ImgDoneHandler 1: DexScreener's pictures for a group of coins (the handler's name is the
     *  dispatcher's); what it lacks is asked of GeckoTerminal. */
    static void onJupCoinsResult(int size, Context context, Exception error, String body, ArrayList<String> asked,
            List<ImageView> views, List<String> mints) {
        boolean changed = false;
        if (body != null) {
            try {
                JSONArray pairs = new JSONArray(body);
                for (int i = 0; i < pairs.length(); i++) {
                    JSONObject pair = pairs.getJSONObject(i);
                    JSONObject token = pair.optJSONObject("baseToken");
                    JSONObject info = pair.optJSONObject("info");
                    String mint = token == null ? "" : token.optString("address", "");
                    String pic = info == null ? "" : info.optString("imageUrl", "");
                    // Same rule as onDexscreenerBatch: only unknown or empty entries are filled.
                    if (!mint.isEmpty() && !pic.isEmpty()
                            && (!MINT_PIC.containsKey(mint) || MINT_PIC.get(mint).isEmpty())) {
                        MINT_PIC.put(mint, pic);
                        changed = true;
                    }
                }
            } catch (Exception ignore) {}
        }
        if (changed) savePicsSoon(context);
        ArrayList<String> missing = new ArrayList<>();
        ArrayList<String> found = new ArrayList<>();
        for (String mint : asked) {
            String pic = MINT_PIC.get(mint);
            if (pic != null && !pic.isEmpty()) found.add(mint);
            else missing.add(mint);
        }
        // Views whose mint now has a picture are painted before GeckoTerminal is asked for the
        // rest.
        paintCoins(views, mints, found, size);
        if (missing.isEmpty()) return;
        // One multi-token request for everything in this group that is still missing.
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + String.join(",", missing), null,
                new ImgDoneHandler(context, missing, views, mints, size));
    }

    /** ImgDoneHandler 0: GeckoTerminal's pictures for the coins DexScreener had none for. */
    static void onGeckoBatchResult(int size, Context context, Exception error, String body, ArrayList<String> asked,
            List<ImageView> views, List<String> mints) {
        boolean changed = false;
        boolean answered = false;
        if (body != null) {
            try {
                // The reply is an object whose data array holds entries with attributes.address
                // and attributes.image_url.
                JSONArray data = new JSONObject(body).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject attributes = data.getJSONObject(i).optJSONObject("attributes");
                    String mint = attributes == null ? "" : attributes.optString("address", "");
                    // A JSON null image_url becomes empty, not the text null that optString would
                    // return.
                    String pic = attributes != null && !attributes.isNull("image_url")
                            ? attributes.optString("image_url", "") : "";
                    // An address ending in missing.png counts as no picture; unlike the
                    // DexScreener step, a picture found here replaces whatever was saved.
                    if (asked.contains(mint) && !pic.isEmpty() && !pic.endsWith("missing.png")) {
                        MINT_PIC.put(mint, pic);
                        changed = true;
                    }
                }
                // answered is set only after the whole array has parsed, so a failed or malformed
                // reply marks nothing as empty.
                answered = true;
            } catch (Exception ignore) {}
        }
        if (changed) savePicsSoon(context);
        // a full answer without a picture means the coin has none
        if (answered) {
            for (String mint : asked) {
                // This empty mark lives only in memory, because savePicsNow skips it.
                if (MINT_PIC.get(mint) == null) MINT_PIC.put(mint, "");
            }
        }
        // All asked mints are painted; an empty mark sends its views through into with no source,
        // straight to the Jupiter fallback.
        paintCoins(views, mints, asked, size);
    }

    /** the picture address saved for a mint: null when unknown, empty when it has none */
    public static String mintPic(Context ctx, String mint) { readPics(ctx); return MINT_PIC.get(mint); }

    /** paints the looked-up picture if the view still shows this coin */
    static void applyMintedPic(String mint, ImageView view, int z) {
        // coin set the tag to the mint; any later into call on this view changes it, and the
        // result is then dropped.
        if (!mint.equals(view.getTag())) return;
        into(view, mintPic(view.getContext(), mint), z, mint);
    }

    /** paints every view whose mint is among the ones got */
    private static void paintCoins(List<ImageView> views, List<String> minted, Collection<String> got, int sz) {
        for (int i = 0; i < views.size(); i++) {
            String m = minted.get(i);
            // Painting goes through into with the mint, so a failed address still falls back; a
            // null mint at an index is skipped.
            if (m != null && got.contains(m) && m.equals(views.get(i).getTag())) into(views.get(i), MINT_PIC.get(m), sz, m);
        }
    }

    /** asks GeckoTerminal for one mint's picture; attempt counts retries */
    private static void geckoPic(Context context, String mint, int attempt, Consumer<String> done) {
        String saved = mintPic(context, mint);
        // Any saved entry not known dead answers at once, an empty one included, so a mint marked
        // as having no picture is not asked again.
        if (saved != null && !DEAD.contains(saved)) { done.accept(saved); return; }
        List<Consumer<String>> waiting = ASKING.get(mint);
        // A first call made while the mint is being asked only joins the waiters; retries with
        // attempt above 0 pass here because their caller is already listed.
        if (waiting != null && attempt == 0) { waiting.add(done); return; }
        // The list is created by the first caller and stays in ASKING across retries until
        // onGeckoPicResult removes it.
        if (waiting == null) { waiting = new ArrayList<>(); ASKING.put(mint, waiting); }
        if (attempt == 0) waiting.add(done);
        Context app = context.getApplicationContext();
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/" + mint, null,
                new AccountDone(app, mint, attempt, done));
    }

    /** AccountDone 1: GeckoTerminal's answer for one mint's picture. */
    static void onGeckoPicResult(int attempt, Context context, String mint, Consumer<String> done, String body,
            Exception error) {
        boolean failed = true;
        String pic = null;
        if (body != null) {
            try {
                // A missing data or attributes level counts as a failure and is retried; a null
                // image_url is a real answer of no picture.
                JSONObject attributes = new JSONObject(body).getJSONObject("data").getJSONObject("attributes");
                pic = attributes.isNull("image_url") ? "" : attributes.optString("image_url", "");
                if (pic.endsWith("missing.png")) pic = "";
                failed = false;
            } catch (Exception ignore) {}
        }
        // retries up to three times, waiting 10, 20, then 40 seconds
        if (failed && attempt < 3) {
            // 10000 shifted left by attempt gives 10 s, 20 s and 40 s; after the fourth failed try
            // the mint is recorded as having no picture.
            Net.MAIN.postDelayed(new DeferredCall2(context, mint, attempt + 1, done, 0), 10000L << attempt);
            return;
        }
        String found = pic == null ? "" : pic;
        // Recorded even when empty, so the next geckoPic answers from MINT_PIC without asking.
        MINT_PIC.put(mint, found);
        if (!found.isEmpty()) savePicsSoon(context);
        // Every waiter, the first caller included, gets the answer once; done itself is reached
        // only through this list.
        List<Consumer<String>> waiting = ASKING.remove(mint);
        if (waiting != null) {
            for (Consumer<String> each : waiting) each.accept(found);
        }
    }

    /** DeferredCall2 0: a GeckoTerminal picture lookup tried again. */
    static void runRetryGeckoPic(Context context, String mint, int attempt, Consumer<String> done) {
        geckoPic(context, mint, attempt, done);
    }

    /** mints waiting for a Jupiter lookup, with their callers */
    private static final LinkedHashMap<String, List<Consumer<String>>> JUP_WAIT = new LinkedHashMap<>();
    /**
     * True while a flush is posted; further jupSoon calls only add waiters.
     */
    private static boolean jupQueued;
    /** mints already asked of Jupiter */
    private static final Set<String> JUP_TRIED = new HashSet<>();

    /** gathers Jupiter lookups for 30 ms and sends them together; done gets null when
     *  the mint was asked before */
    public static void jupSoon(Context context, String mint, Consumer<String> done) {
        // A mint already sent, whether in flight or answered, gets null at once, so each mint goes
        // to Jupiter once per run unless a request gets no answer at all.
        if (mint == null || mint.isEmpty() || JUP_TRIED.contains(mint)) { done.accept(null); return; }
        List<Consumer<String>> waiting = JUP_WAIT.get(mint);
        // Insertion order decides which mints go in the first group of 30.
        if (waiting == null) { waiting = new ArrayList<>(); JUP_WAIT.put(mint, waiting); }
        waiting.add(done);
        if (jupQueued) return;
        jupQueued = true;
        Context app = context.getApplicationContext();
        // Calls made within 30 ms share one request.
        Net.MAIN.postDelayed(new ContextRunnable(app, 3), 30L);
    }

    /** ContextRunnable 3: the 30 ms gathering is over; the waiting mints go out. */
    static void runJupSoon(Context context) { runJupFlush(context); }

    /** ContextRunnable (default): sends up to 30 waiting mints, and queues the rest for right after */
    static void runJupFlush(Context context) {
        // Cleared first; it is set again below when mints remain after this group.
        jupQueued = false;
        if (JUP_WAIT.isEmpty()) return;
        LinkedHashMap<String, List<Consumer<String>>> batch = new LinkedHashMap<>();
        Iterator<Map.Entry<String, List<Consumer<String>>>> it = JUP_WAIT.entrySet().iterator();
        // Example: 70 waiting mints send 30 now, 30 on the next Net.MAIN pass, then the last 10.
        while (it.hasNext() && batch.size() < 30) {
            Map.Entry<String, List<Consumer<String>>> e = it.next();
            batch.put(e.getKey(), e.getValue());
            it.remove();
        }
        if (!JUP_WAIT.isEmpty()) {
            jupQueued = true;
            Net.MAIN.post(new ContextRunnable(context, 4));
        }
        // Recorded before the answer, so jupSoon for these mints gets null even while the request
        // is in flight.
        JUP_TRIED.addAll(batch.keySet());
        Net.get("https://datapi.jup.ag/v1/assets/search?query=" + String.join(",", batch.keySet()), null,
                new DoneDispatch2(batch, 9, context));
    }

    /** DoneDispatch2 9: Jupiter's icons for a flushed batch. */
    static void onJupSearchResult(LinkedHashMap<String, List<Consumer<String>>> batch, Context context, String body,
            Exception error) {
        HashMap<String, String> found = new HashMap<>();
        if (body != null) {
            try {
                JSONArray assets = new JSONArray(body);
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.optJSONObject(i);
                    if (asset != null) {
                        String id = asset.optString("id", "");
                        String icon = asset.optString("icon", "");
                        // Only https icons for mints in this batch are kept.
                        if (batch.containsKey(id) && icon.startsWith("https://")) found.put(id, icon);
                    }
                }
            } catch (Exception ignore) {}
        }
        // no answer at all: let these mints be asked again
        if (body == null) JUP_TRIED.removeAll(batch.keySet());
        boolean changed = false;
        for (Map.Entry<String, String> e : found.entrySet()) {
            String had = MINT_PIC.get(e.getKey());
            // A saved picture is kept unless it is known dead, so Jupiter replaces only pictures
            // that failed to load.
            if (had != null && !had.isEmpty() && !DEAD.contains(had)) continue;
            MINT_PIC.put(e.getKey(), e.getValue());
            changed = true;
        }
        if (changed) savePicsSoon(context);
        for (Map.Entry<String, List<Consumer<String>>> e : batch.entrySet()) {
            // Each waiter gets the icon or null, and this also happens after a failed request.
            for (Consumer<String> each : e.getValue()) each.accept(found.get(e.getKey()));
        }
    }
}
