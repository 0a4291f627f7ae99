/*
 * Holds one WebView and its load state in static fields, so the card page stays loaded between
 * openings while the same MainActivity owns it. Control runs from warm and build into open, which
 * turns the trades into an open script. That script runs at once, or waits in pendingJs until the
 * page's ready call arrives through the bridge. A delayed check pops the overlay if that call
 * never comes. Bridge callbacks post UI work to Net.MAIN, while decoding and file writes run on
 * new threads that post results back.
 */
package app.raldaria.preview;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The share card overlay. A WebView runs phonecard/card.html (served from the
 * app's assets), is fed a JSON blob of the user's closed trades, and answers
 * Save / Copy / Share through a JavaScript bridge that receives the rendered
 * bytes and hands them to MediaStore, the clipboard or the Android share sheet.
 *
 * The WebView can be warmed ahead of time so the page is ready when opened.
 * Every bridge call lands back on the main thread. If the page fails to load
 * or never reports ready, the overlay falls back to the flat card view.
 */
final class CardWeb {
    private CardWeb() {}

    private static final String TAG = "ZCARD";
    /**
     * Prefix that keeps navigation inside the WebView; its host and /phonecard/ path are also what
     * shouldInterceptRequest answers from assets.
     */
    static final String PAGE = "https://cardhost.example/phonecard/card.html";
    // request code for the page's file picker
    static final int PICK_FILE = 7311;

    /**
     * The shared WebView, or null when construction failed; build destroys any previous one before
     * replacing it.
     */
    private static WebView web;
    private static FrameLayout holder;   // overlay currently showing the card
    /**
     * Activity the WebView was built for; warm rebuilds when a different activity asks, and every
     * intent, note and cache path goes through it.
     */
    private static MainActivity owner;
    /**
     * ready is set only by the page's ready call; failed is set by main-frame errors, a false
     * ready call or the fallback timeout, and makes the next warm rebuild.
     */
    private static boolean ready, failed;
    /**
     * Cleared when the overlay detaches, so a late ready call cannot open a card that is no longer
     * shown.
     */
    private static String pendingJs;     // open script to run once the page is ready
    /**
     * At most one chooser callback is held; a new picker request first answers the old one with
     * null.
     */
    private static ValueCallback<Uri[]> chooser;
    // kept so a failed page can fall back to the flat card
    private static List<Closed> lastList;
    /**
     * Index into lastList in the caller's order, not the sorted order, passed unchanged to the
     * flat card.
     */
    private static int lastAt;

    static ValueCallback<Uri[]> getChooser() { return chooser; }
    static void setChooser(ValueCallback<Uri[]> value) { chooser = value; }

    static FrameLayout getHolder() { return holder; }
    static void clearHolder() { holder = null; }

    /** Builds the WebView unless a live one already belongs to this activity. */
    public static void warm(final MainActivity target) {
        // A second open from the same activity with a live page reuses it and keeps its ready
        // state; a new activity or a failed page forces a full rebuild.
        if (web != null && owner == target && !failed) { return; }
        build(target);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private static void build(final MainActivity target) {
        // Tear down the old WebView first so it is not left attached to a stale overlay; teardown
        // errors are ignored because a new instance replaces it anyway.
        if (web != null) {
            try {
                if (web.getParent() instanceof ViewGroup) {
                    ((ViewGroup) web.getParent()).removeView(web);
                }
                web.destroy();
            } catch (Exception ignored) {}
        }
        owner = target;
        // Reset before loading so open waits for the new page's ready call instead of trusting the
        // old page.
        ready = false; failed = false;
        WebView w;
        // If construction throws, web stays null and open goes straight to the flat card.
        try { w = new WebView(target); }
        catch (Exception e) { web = null; failed = true; return; }
        web = w;
        w.setBackgroundColor(0xFF08090C);
        w.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings st = w.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        st.setTextZoom(100);
        st.setUseWideViewPort(true);
        st.setLoadWithOverviewMode(false);
        st.setAllowFileAccess(false);
        st.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The page reaches Bridge as window.ZA; its methods are called on a WebView background
        // thread, not the main thread.
        w.addJavascriptInterface(new Bridge(), "ZA");

        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // A null URL becomes an empty string, which fails the prefix test and is then
                // ignored by openOut.
                String u = r.getUrl() == null ? "" : r.getUrl().toString();
                // only the card page stays in the WebView; other links leave the app
                if (u.startsWith(PAGE)) return false;
                openOut(u);
                return true;
            }

            // the card's pages come from the bundled assets, never the network
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri url = r.getUrl();
                // Only the last path segment is used, so /phonecard/card.html reads assets
                // phonecard/card.html and deeper paths are flattened onto that folder; returning
                // null lets the WebView fetch the request itself.
                if (url != null && "cardhost.example".equals(url.getHost()) && url.getPath() != null
                        && url.getPath().startsWith("/phonecard/")) {
                    String leaf = url.getLastPathSegment();
                    if (leaf != null && !leaf.contains("..")) {
                        try {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Cache-Control", "no-store");
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                    leaf.substring(leaf.lastIndexOf('.') + 1));
                            if (type == null) type = "text/html";
                            return new WebResourceResponse(type, "utf-8", 200, "OK", headers,
                                    v.getContext().getAssets().open("phonecard/" + leaf));
                        } catch (Exception e) {
                            // A missing asset returns null, which hands the request to the
                            // network.
                            return null;
                        }
                    }
                }
                return null;
            }

            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                                                  WebResourceError e) {
                // Only main-frame failures count; a failed subresource leaves the page running.
                if (r == null || !r.isForMainFrame()) return;
                // fallBack does nothing without an overlay, so an error during warm only marks
                // failed for the next warm.
                failed = true; ready = false; fallBack();
            }
        });
        w.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Only errors are logged; returning true marks every console message as handled.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Log.w(TAG, m.message() + " @" + m.lineNumber());
                return true;
            }
            // file inputs in the page go through the system picker
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       WebChromeClient.FileChooserParams p) {
                // Answering the earlier callback with null cancels that request before the new one
                // takes its place.
                if (getChooser() != null) getChooser().onReceiveValue(null);
                setChooser(cb);
                // The picker's result is later delivered to the page through picked.
                try { owner.startActivityForResult(p.createIntent(), PICK_FILE); return true; }
                catch (Exception e) {
                    setChooser(null);
                    Picks.Note.make(owner, "No picker on this phone.", Toast.LENGTH_SHORT).show();
                    // Returning false tells the WebView no chooser was shown.
                    return false;
                }
            }
        });

        w.loadUrl(PAGE);
    }

    /** Hands the picker result back to the page's pending file input. */
    public static void picked(int resultCode, Intent data) {
        // Reading into a local and clearing after delivery means a second result with no pending
        // input is dropped.
        ValueCallback<Uri[]> cb = chooser;
        if (cb == null) return;
        // parseResult turns a cancelled result into null, which the page sees as no file chosen.
        cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        chooser = null;
    }

    /** Open the interactive card overlay. Falls back to the flat card view if
     *  the WebView never came alive. */
    public static void open(final MainActivity target, final List<Closed> list, final int startAt) {
        // A null list or an out-of-range index opens nothing.
        if (list == null || startAt < 0 || startAt >= list.size()) return;
        warm(target);
        if (web == null) { ShareMore.openClosed(target, list, startAt); return; }
        // Saved so fallBackIfPending can reopen the flat card at the same trade.
        lastList = list; lastAt = startAt;

        // Kept by reference so the sorted copy can find it by identity.
        final Closed start = list.get(startAt);
        // the trades the user can flip through, ordered by close time
        List<Closed> use = new ArrayList<>(list);
        // Example: close times 30, 10, 20 with startAt 0 sort to 10, 20, 30, and idx becomes 2;
        // the caller's list keeps its order.
        use.sort(new ComparatorDispatcher(5));
        JSONArray arr = new JSONArray();
        int idx = 0;
        for (int i = 0; i < use.size(); i++) {
            arr.put(use.get(i).toCard());
            // Identity match, so an equal-looking trade cannot take the index; if the same object
            // appears twice, the last position wins.
            if (use.get(i) == start) idx = i;
        }
        JSONObject me = new JSONObject();
        try {
            JSONObject row = target.myRow;
            String h = target.myHandle();
            me.put("handle", h);
            // A missing or null display_name falls back to the handle, and a missing avatar_url
            // becomes an empty string.
            String dn = (row != null && !row.isNull("display_name"))
                    ? row.optString("display_name", "") : "";
            me.put("display_name", dn.isEmpty() ? h : dn);
            me.put("avatar_url", (row != null && !row.isNull("avatar_url"))
                    ? row.optString("avatar_url", "") : "");
        } catch (Exception ignored) {}

        JSONObject p = new JSONObject();
        // Put failures are swallowed, so a partial payload is still sent rather than cancelling
        // the open.
        try { p.put("me", me); p.put("list", arr); p.put("i", idx); } catch (Exception ignored) {}
        // JSON text is a valid JavaScript expression, so the payload is passed inline; the guard
        // makes the call a no-op if ZP is absent.
        final String js = "window.ZP&&ZP.open(" + p.toString() + ")";

        // the overlay: loading word plus the WebView (hidden until ready)
        final FrameLayout holder = new FrameLayout(target);
        holder.setBackgroundColor(0xFF08090C);
        holder.setClickable(true);   // swallow taps on whatever is underneath
        holder.addView(Ui.text(target, "Loading the card…", 14f, Ui.DIM, false),
                new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // A view can have only one parent, so the WebView is pulled out of any earlier overlay.
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        // INVISIBLE rather than GONE keeps the page laid out at full size behind the loading text.
        web.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
        holder.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                // Acts only while this overlay still holds the WebView, since a newer overlay may
                // already have taken it.
                if (web != null && web.getParent() == holder) {
                    web.evaluateJavascript("window.ZP&&ZP.close()", null);
                    holder.removeView(web);
                }
                // Clearing holder also disarms the pending fallback timer, which compares against
                // it.
                if (CardWeb.getHolder() == holder) { CardWeb.clearHolder(); }
                CardWeb.pendingJs = null;
            }
        });
        CardWeb.holder = holder;
        target.pushOver(holder);

        // A warm page gets the open script at once, and the WebView is already visible.
        if (ready) {
            web.evaluateJavascript(js, null);
        } else {
            pendingJs = js;
            // After 12 seconds without a ready call the overlay is popped and the flat card
            // opened, unless the user left or a newer overlay replaced it.
            fallBackSoon(12000);   // page not ready yet → flat card if it never answers
        }
    }

    /** JavaScript interface exposed to the card page as "ZA". */
    public static final class Bridge {

        /**
         * false means the page cannot render, which triggers the fallback.
         */
        @JavascriptInterface public void ready(boolean can) {
            Net.MAIN.post(() -> readyNow(can));
        }

        @JavascriptInterface public void closed() {
            Net.MAIN.post(new DispatchRunnable2(0));
        }

        @JavascriptInterface public void openUrl(String u) {
            Net.MAIN.post(new CardWebRunner(3, u));
        }

        @JavascriptInterface public void toast(String m) {
            // No main-thread hop is needed here because note posts to it itself.
            if (m != null && !m.isEmpty()) CardWeb.note(m);
        }

        @JavascriptInterface public void save(final String pngB64, final String mime,
                                              final String name) {
            // Decoding and writing can be large, so each save runs on its own new thread.
            new Thread(new TaskRunnable(pngB64, mime, name, 2)).start();
        }

        @JavascriptInterface public void copyImage(final String pngB64) {
            // decode and write on a worker thread
            new Thread(new CardWebRunner(2, pngB64)).start();
        }

        @JavascriptInterface public void share(final String pngB64, final String mime,
                                               final String name, final String text) {
            new Thread(new ArgsTask(pngB64, mime, name, text, 4)).start();
        }

        /** Text-only share, no image attached. */
        @JavascriptInterface public void shareText(final String text) {
            Net.MAIN.post(new CardWebRunner(1, text));
        }

        static void startShareText(final String text) {
            try {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);
                CardWeb.owner.startActivity(Intent.createChooser(send, "Share your trade"));
            } catch (Exception e) {
                CardWeb.note("Couldn't open the share menu.");
            }
        }

        static void startSave(final String pngB64, final String mime,
                                    final String name) {
            try {
                // A malformed Base64 string throws IllegalArgumentException, which the catch turns
                // into the failure note.
                byte[] png = Base64.decode(pngB64, Base64.DEFAULT);
                String type = CardWeb.kind(png, mime);
                // The detected type picks both the MediaStore table and the folder: video goes
                // under Movies, everything else under Pictures.
                boolean movie = type.startsWith("video/");
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, CardWeb.named(name, type));
                values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                // RELATIVE_PATH exists only from Android 10; older versions use the collection's
                // default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            movie ? "Movies/Raldaria" : "Pictures/Raldaria");
                }
                Uri table = movie
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Uri uri = CardWeb.owner.getContentResolver().insert(table, values);
                // insert returns null when the provider refuses the row, and that is reported as a
                // failed save.
                if (uri == null) { throw new Exception("no room"); }
                try (OutputStream os = CardWeb.owner.getContentResolver().openOutputStream(uri)) {
                    if (os == null) { throw new Exception("no stream"); }
                    os.write(png);
                }
                CardWeb.note(movie ? "Video saved to your photos"
                        : "Card saved to your photos");
            } catch (Exception e) {
                Log.w(TAG, "save: " + e);
                CardWeb.note("Couldn't save it.");
            }
        }

        /** Copy tap: writes the PNG to the share cache and puts its content://
         *  URI on the clipboard from the main thread. */
        static void startCopyImage(final String pngB64) {
            try {
                byte[] png = Base64.decode(pngB64, Base64.DEFAULT);
                // Every copy writes the same file name, so only the latest copied card is kept.
                File cached = CardWeb.cacheFile("raldaria-card.png", png);
                Uri uri = Uri.parse("content://app.raldaria.preview.share/" + cached.getName());
                // The clipboard is set on the main thread.
                Net.MAIN.post(new RunDispatcher(1, uri));
            } catch (Exception e) {
                CardWeb.note("Couldn't copy it — use Save image.");
            }
        }

        /** RunDispatcher 1. */
        static void copyUri(final Uri uri) {
            try {
                ClipboardManager cm = (ClipboardManager) CardWeb.owner
                        .getSystemService(MainActivity.CLIPBOARD_SERVICE);
                // newUri asks the resolver for the URI's type to label the clip.
                cm.setPrimaryClip(ClipData.newUri(CardWeb.owner.getContentResolver(),
                        "Raldaria card", uri));
            } catch (Exception e) {
                CardWeb.note("Couldn't copy it — use Save image.");
            }
        }

        /** Share tap: writes the bytes to the share cache and opens the
         *  Android share sheet with them. */
        static void startShare(final String pngB64, final String mime,
                                     final String name, final String text) {
            try {
                byte[] png = Base64.decode(pngB64, Base64.DEFAULT);
                String type = CardWeb.kind(png, mime);
                File cached = CardWeb.cacheFile(CardWeb.named(name, type), png);
                Uri uri = Uri.parse("content://app.raldaria.preview.share/" + cached.getName());
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(type)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (text != null && !text.isEmpty()) {
                    // A non-empty caption is sent with a fixed suffix appended; an empty one sends
                    // the file alone.
                    send.putExtra(Intent.EXTRA_TEXT, text + " · cardhost.example");
                }
                send.setClipData(ClipData.newRawUri("trade", uri));
                // The chooser is started on the main thread.
                Net.MAIN.post(new RunDispatcher(0, send));
            } catch (Exception e) {
                CardWeb.note("Couldn't share it.");
            }
        }

        private static void readyNow(boolean can) {
            CardWeb.ready = can;
            // ready and failed are always set to opposite values here.
            CardWeb.failed = !can;
            if (!can) { CardWeb.fallBack(); return; }
            if (CardWeb.pendingJs != null && CardWeb.web != null) {
                // The queued open runs once and is then cleared, so repeated ready calls do not
                // reopen the card.
                CardWeb.web.evaluateJavascript(CardWeb.pendingJs, null);
                CardWeb.pendingJs = null;
            }
            // The page is shown after the open script is queued, so the loading text stays up
            // until the page has its data.
            if (CardWeb.web != null) CardWeb.web.setVisibility(View.VISIBLE);
        }

        /** DispatchRunnable2 0. */
        static void closeOverlay() {
            // the page closed itself; just lift the overlay out
            if (CardWeb.getHolder() != null && CardWeb.owner != null
                    && CardWeb.owner.isTop(CardWeb.getHolder())) {
                CardWeb.owner.pop();
            }
        }

        /** CardWebRunner 3. */
        static void openInBrowser(String u) { CardWeb.openOut(u); }

        static void shareIntent(final Intent send) {
            try {
                CardWeb.owner.startActivity(
                        Intent.createChooser(send, "Share your trade"));
            } catch (Exception e) {
                CardWeb.note("Couldn't open the share menu.");
            }
        }
    }

    private static String named(String name, String type) {
        // Example: "my card!.webm" with type video/mp4 loses its trailing extension to give "my
        // card!", then its disallowed characters to give "mycard", and returns "mycard.mp4".
        String s = name == null ? "raldaria-trade" : name.replaceAll("\\.[A-Za-z0-9]+$", "");
        s = s.replaceAll("[^A-Za-z0-9._-]", "");
        // A name made only of disallowed characters falls back to the default.
        if (s.isEmpty()) { s = "raldaria-trade"; }
        // Any type other than the two video types gets .png, including a non-PNG mime passed
        // through by kind.
        return s + ("video/mp4".equals(type) ? ".mp4" : "video/webm".equals(type) ? ".webm" : ".png");
    }

    /** MIME type of the page's bytes: magic bytes first, then the mime the
     *  page sent, PNG otherwise. */
    private static String kind(byte[] bytes, String mime) {
        // MP4 "ftyp" box, WebM EBML header, PNG signature
        if (bytes.length > 8 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y'
                && bytes[7] == 'p') {
            return "video/mp4";
        }
        if (bytes.length > 4 && (bytes[0]&0xff) == 0x1A && (bytes[1]&0xff) == 0x45
                && (bytes[2]&0xff) == 0xDF && (bytes[3]&0xff) == 0xA3) {
            return "video/webm";
        }
        if (bytes.length > 4 && (bytes[0]&0xff) == 0x89 && bytes[1] == 'P'
                && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        // Parameters are dropped, so "video/webm;codecs=vp9" becomes "video/webm"; no match and no
        // mime give image/png.
        if (mime != null && !mime.isEmpty()) { return mime.split(";")[0]; }
        return "image/png";
    }

    private static void fallBack() { fallBackSoon(0); }
    private static void fallBackSoon(long delayMs) {
        final FrameLayout h = holder;
        // With no overlay there is no timer, so an error during warm only records failed.
        if (h == null) return;
        // The overlay is captured now so the later check can tell whether it was replaced.
        Net.MAIN.postDelayed(new FrameTask(h, 0), delayMs);
    }
    /** FrameTask 0. */
    static void fallBackIfPending(FrameLayout h) {
        if (ready || holder != h) return;                 // ready, or a newer overlay since
        if (owner == null || !owner.isTop(h)) return;     // user already left it on its own
        // Pop first, so the flat card opens over whatever lay beneath the card overlay.
        owner.pop();
        // Marks failed so the next warm rebuilds the WebView.
        failed = true;
        if (lastList != null) { ShareMore.openClosed(owner, lastList, lastAt); }
    }

    private static void openOut(String u) {
        if (owner == null || u == null || u.isEmpty()) return;
        try {
            // NEW_TASK opens the link in its own task outside the app.
            owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Picks.Note.make(owner, "No app on this phone opens that.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows a short note on the main thread. */
    private static void note(String m) {
        Net.MAIN.post(new CardWebRunner(0, m));
    }
    /** CardWebRunner 0. */
    static void showMessage(String m) {
        // Notes are shown only while an owner is set.
        if (owner != null) { Picks.Note.make(owner, m, Toast.LENGTH_SHORT).show(); }
    }

    /** ComparatorDispatcher 5: the earliest close first. */
    static int compareByClosed(Closed a, Closed b) { return Long.compare(a.closed, b.closed); }

    private static File cacheFile(String name, byte[] png) throws IOException {
        // Files go in the cache's share folder; the mkdirs result is ignored, and a missing folder
        // shows up as an IOException when the stream opens.
        File dir = new File(owner.getCacheDir(), "share");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File f = new File(dir, name);
        // An existing file with the same name is overwritten.
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(png); }
        return f;
    }
}
