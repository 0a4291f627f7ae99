/*
 * Builds and runs the screen for creating a new coin: a form takes a picture, name, ticker,
 * description and links, live checks list what still blocks a launch, and a confirmation sheet
 * starts it. The launch runs on a background pool. It uploads the picture and details to get a
 * metadata link, makes a fresh mint key, asks a remote builder for an unsigned two-signer
 * transaction, has the mint sign it here, and then has the wallet sign on the main thread before
 * the result is broadcast. The busy flag and one in-flight count are shared by every step; each
 * failure path clears them through fail and the release runnable. After success the launch is
 * saved to the user's list, shown in a result card, and the list of the user's coins reloads.
 */
package app.raldaria.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen that launches a new coin on pump.fun. The picture and details go to pump.fun's
 * upload endpoint, PumpPortal builds the create transaction, the new mint key signs on this
 * device and the wallet signs for the owner.
 */
final class Launch {
    /**
     * Multipart upload target; its JSON reply must carry a metadataUri for the launch to go on.
     */
    static final String IPFS_URL = "https://pump.fun/api/ipfs";
    /**
     * Takes the JSON create request and answers with raw unsigned transaction bytes rather than
     * JSON.
     */
    static final String TRADE_URL = "https://pumpportal.fun/api/trade-local";

    /**
     * Request code handed to startActivityForResult when picking a picture.
     */
    static final int PICK = 4109;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes, checked both while reading a picture and in blockers.
     */
    static final int MAX_IMG = 4 * 1024 * 1024;
    /**
     * Used both as input length filters and as blocker checks.
     */
    static final int MAX_SYM = 10, MAX_NAME = 32;

    /**
     * Worked sum for cost: 0.02 + 0.00002 + 0.00005 = 0.02007, scaled by 100000 to about 2007,
     * rounded and divided back, so floating-point noise never reaches the text.
     */
    static final double RENT_SOL = 0.02;
    static final double NET_SOL = 0.00002;
    /**
     * Also sent as the priority fee in the create request, so the quoted cost and the request use
     * the same number.
     */
    static final double FEE_SOL = 0.00005;
    // Rent plus fees, to five decimals.
    public static double cost() { return Math.round((RENT_SOL + NET_SOL + FEE_SOL) * 100000.0) / 100000.0; }

    /**
     * One shared client for both requests of a launch, set up once in the static block below.
     */
    private static final OkHttpClient HTTP;
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        builder.callTimeout(40L, TimeUnit.SECONDS);
        builder.addInterceptor(Net.ROUTE);
        HTTP = builder.build();
    }

    // ================== hate filter ==================
    // Slurs matched anywhere in the text.
    private static final Pattern ANY = Pattern.compile(
            "(n[i1]gg?[e3]r|n[i1]gg?a|f[a4]gg?[o0]t|k[i1]k[e3]|tr[a4]nn?y|w[e3]tb[a4]ck)", Pattern.CASE_INSENSITIVE);
    // Short slurs, matched only as whole words.
    private static final Pattern WORD = Pattern.compile(
            "(^|[^a-z])(f[a4]g|sp[i1]c|ch[i1]nk|r[e3]t[a4]rd|c[o0]{2}n|b[e3]{2}n[e3]r|g[o0]{2}k)([^a-z]|$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * True if either pattern finds a match anywhere in the text.
     */
    private static boolean slur(String s) { return ANY.matcher(s).find() || WORD.matcher(s).find(); }

    // A copy: Cyrillic or Greek letters mixed in with Latin ones, or a short field written in
    // them alone.
    public static String lookalike(String s) {
        // Null or empty text is never a copy.
        if (s == null || s.isEmpty()) return null;
        boolean cyr = false, lat = false;
        for (int i = 0; i < s.length(); i++) {
            Character.UnicodeBlock b = Character.UnicodeBlock.of(s.charAt(i));
            // Only ASCII letters count as Latin, so digits and punctuation alone never make a
            // field mixed.
            if (b == Character.UnicodeBlock.BASIC_LATIN && Character.isLetter(s.charAt(i))) lat = true;
            if (b == Character.UnicodeBlock.CYRILLIC || b == Character.UnicodeBlock.GREEK) cyr = true;
        }
        // Example: a ticker with one Cyrillic letter among Latin ones returns "mixed"; an
        // all-Cyrillic field of 10 characters or fewer also does, while an all-Cyrillic one of 11
        // or more returns null.
        if (cyr && (lat || s.length() <= 10)) return "mixed";
        return null;
    }

    /**
     * GAPS turns each run of anything but lowercase letters and digits into one space; REPEATS
     * finds a letter repeated in a row so the run can be cut to one.
     */
    private static final Pattern GAPS = Pattern.compile("[^a-z0-9]+"), REPEATS = Pattern.compile("([a-z])\\1+");
    // Recent answers, at most 4000 of them.
    private static final LinkedHashMap<String, Boolean> HATE_SEEN =
            new LinkedHashMap<String, Boolean>(256, 0.75f, true) {
        // The true third constructor argument keeps the map in access order, so each get moves a
        // key to the end and this drops the least recently used answer once a put makes the size
        // 4001.
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 4000; }
    };

    /**
     * Answers from the cache when the exact string was checked before; otherwise it runs
     * hatefulNow and stores the result. The lock is not held during the check, so two threads may
     * check the same string at once, and both then store the same answer. Null or empty text is
     * never hateful and is not cached.
     */
    public static boolean hateful(String s) {
        if (s == null || s.isEmpty()) return false;
        synchronized (HATE_SEEN) { Boolean c = HATE_SEEN.get(s); if (c != null) return c; }
        boolean r = hatefulNow(s);
        synchronized (HATE_SEEN) { HATE_SEEN.put(s, r); }
        return r;
    }

    // Checked with and without the gaps between words, and with runs of one letter squeezed.
    private static boolean hatefulNow(String s) {
        // Example: "Big--Cat_Coin" lowercases and becomes "big cat coin", and REPEATS turns
        // "baaad" into "bad". Each form is also tried with its spaces removed, as in "bigcatcoin",
        // so a word split by spaces or symbols is still found.
        String c = GAPS.matcher(s.toLowerCase(Locale.US)).replaceAll(" ");
        String r = REPEATS.matcher(c).replaceAll("$1");
        // The spaces added around each form give the whole-word pattern a non-letter on both
        // sides.
        return slur(" " + c + " ") || slur(" " + r + " ")
            || slur(" " + c.replace(" ", "") + " ") || slur(" " + r.replace(" ", "") + " ");
    }

    // ================== screen state ==================
    private final MainActivity activity;
    /**
     * Recreated by every buildForm, so reset leaves fresh, empty fields behind.
     */
    private EditText name, sym, desc, xUrl, tgUrl, webUrl;
    private ImageView pic;
    private TextView picHint;
    /**
     * The picture bytes as read, possibly a little over MAX_IMG; null until a picture is picked
     * and again after reset.
     */
    private byte[] img;
    /**
     * Defaults for the upload part's file name and type, replaced by picked from the content type.
     */
    private String imgName = "coin.png", imgType = "image/png";
    /**
     * col holds everything. form is hidden and doneBox shown after a launch; feesBox and mineBox
     * are refilled by shown and loadMine.
     */
    LinearLayout col, form, doneBox, mineBox, feesBox;
    /**
     * why lists the blockers, go opens the confirmation and fake warns about lookalike letters.
     */
    private TextView why, go, fake;
    private TextView step;
    /**
     * Set from launch until fail or a successful broadcast; paint, confirm, launch and pick all do
     * nothing while it is set.
     */
    private boolean busy;

    /**
     * A missing field reads as empty, so blockers works even before the form exists.
     */
    private String t(EditText e) { return e == null ? "" : Layouts.ColoredText.textOf(e); }

    public Launch(MainActivity a) { activity = a; }

    /**
     * Adds the heading, the warning, the form, a hidden result box, the fees box and the coin list
     * in that order. The column is wrapped to scroll and handed to activity.pullable with shown as
     * its callback.
     */
    public View build() {
        col = activity.column();
        col.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(28));

        TextView h = Ui.text(activity, "Launch a coin", 24, 0xFFB8B8B8, true);
        col.addView(h);

        TextView topBar = Ui.text(activity,
            "A launch is permanent and public. The moment it exists anyone can trade it or copy its "
            + "name, and nothing about it can be changed or taken back.", 13, Ui.TEXT, false);
        topBar.setSingleLine(false);
        topBar.setLineSpacing(activity.dp(2), 1f);
        topBar.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        topBar.setBackground(Ui.box(activity, 0x14F2554A, Ui.alpha(0xFFF2554A, 0.35f), 12));
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(-1, -2);
        lpb.topMargin = activity.dp(10);
        col.addView(topBar, lpb);

        form = activity.column();
        col.addView(form);
        buildForm();

        doneBox = activity.column();
        doneBox.setVisibility(View.GONE);
        col.addView(doneBox);

        feesBox = activity.column();
        LinearLayout.LayoutParams lpf = new LinearLayout.LayoutParams(-1, -2);
        lpf.topMargin = activity.dp(18);
        col.addView(feesBox, lpf);

        mineBox = activity.column();
        LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(-1, -2);
        lpm.topMargin = activity.dp(22);
        col.addView(mineBox, lpm);

        // The fees card and your coins fill in as the tab opens, and again on every pull.
        shown();
        return activity.pullable(activity.scroller(col), new LaunchCallbacks(this));
    }

    /**
     * Builds every form view again; it is called from build and from reset after form is emptied.
     * Both the picture circle and the whole row beside it open the picker. It ends with paint, so
     * the blocker list matches the empty form at once.
     */
    private void buildForm() {
        // Picture.
        LinearLayout pr = new LinearLayout(activity);
        pr.setGravity(Gravity.CENTER_VERTICAL);
        pr.setPadding(0, activity.dp(16), 0, activity.dp(6));
        FrameLayout ring = new FrameLayout(activity);
        ring.setBackground(Ui.box(activity, 0xFF000000, 0xFF2B2B2B, 999));
        pic = Views.circle(activity);
        pic.setBackground(null);
        TextView q = Ui.text(activity, "?", 26, Ui.DIM, true);
        q.setGravity(Gravity.CENTER);
        // The "?" is added first and the picture after it, so a picked image covers it.
        ring.addView(q, new FrameLayout.LayoutParams(-1, -1));
        ring.addView(pic, new FrameLayout.LayoutParams(-1, -1));
        ring.setOnClickListener(new LaunchClick(this, 1));
        pr.addView(ring, new LinearLayout.LayoutParams(activity.dp(76), activity.dp(76)));
        LinearLayout pt = activity.column();
        pt.setPadding(activity.dp(14), 0, 0, 0);
        pt.addView(Ui.medium(activity, "Picture", 15, 0xFFB8B8B8));
        picHint = Ui.text(activity, "Tap the circle to pick one. Up to 4 MB.", 12.5f, Ui.DIM, false);
        picHint.setSingleLine(false);
        picHint.setPadding(0, activity.dp(4), 0, 0);
        pr.addView(pt, Layouts.ColoredText.addThenWeight(1, 0, -2, pt, picHint));
        pr.setOnClickListener(new LaunchClick(this, 2));
        form.addView(pr);

        name = input("Name", "Raldaria Cat", MAX_NAME, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, null);
        sym = input("Ticker", "ZCAT", MAX_SYM, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "up to 10 letters");
        // setFilters replaces the filter set by input, so MAX_SYM is given again beside AllCaps.
        sym.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_SYM), new InputFilter.AllCaps()});
        // A maximum of 0 means input adds no length filter here or for the link fields.
        desc = input("Description", "What it is, in a line or two", 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "optional");
        desc.setSingleLine(false); desc.setMinLines(2);
        xUrl = input("X (Twitter)", "https://x.com/…", 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "optional");
        tgUrl = input("Telegram", "https://t.me/…", 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "optional");
        webUrl = input("Website", "https://…", 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "optional");

        // cost() gives 0.02007, so this reads "Costs about 0.02007 SOL".
        TextView costLine = Ui.text(activity,
            "Costs about " + cost() + " SOL: the network's rent for the new coin "
            + "and its fees. No buy is included.", 12.5f, Ui.DIM, false);
        costLine.setSingleLine(false);
        costLine.setPadding(0, activity.dp(14), 0, 0);
        form.addView(costLine);

        // Hidden until paint finds lookalike letters in the name or ticker.
        fake = Ui.text(activity, "", 13, 0xFFF2554A, false);
        fake.setSingleLine(false);
        fake.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        fake.setBackground(Ui.box(activity, 0x14F2554A,
            Ui.alpha(0xFFF2554A, 0.4f), 12));
        fake.setVisibility(View.GONE);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, -2);
        flp.topMargin = activity.dp(12);
        form.addView(fake, flp);

        // What still stops the launch, one line each.
        why = Ui.text(activity, "", 13, Ui.DIM, false);
        why.setSingleLine(false); why.setLineSpacing(activity.dp(3), 1f);
        why.setPadding(0, activity.dp(12), 0, 0);
        form.addView(why);

        go = Ui.hollowButton(activity, "Launch coin", Ui.PURPLE);
        go.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, -2);
        glp.topMargin = activity.dp(14);
        form.addView(go, glp);
        go.setOnClickListener(new LaunchClick(this, 3));

        step = Ui.text(activity, "", 13.5f, Ui.TEXT, false);
        step.setSingleLine(false);
        step.setPadding(0, activity.dp(10), 0, 0);
        form.addView(step);
        Motion.breathe(step);

        TextWatcher recheck = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { paint(); }
        };
        // Only these three fields feed blockers and the lookalike check, so the link fields need
        // no watcher.
        for (EditText e : new EditText[]{name, sym, desc}) e.addTextChangedListener(recheck);
        paint();
    }

    /**
     * Adds a label row, with the muted note after the label when one is given, and then the field,
     * both to form. A maxLen of 0 or less leaves the length unbounded.
     */
    private EditText input(String label, String hint, int maxLen, int inputType, String note) {
        LinearLayout lab = new LinearLayout(activity);
        lab.setPadding(0, activity.dp(12), 0, activity.dp(6));
        lab.addView(Ui.text(activity, label, 13, Ui.TEXT, false));
        if (note != null) lab.addView(Ui.text(activity, "  " + note, 12, Ui.MUTED, false));
        form.addView(lab);
        EditText e = activity.field(hint, inputType);
        if (maxLen > 0) e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        form.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }

    /** What still stops the launch. */
    public List<String> blockers() {
        // Each failing rule adds one line, in a fixed order, so confirm can show the first one as
        // the main reason. An empty list means the launch may start.
        List<String> b = new ArrayList<>();
        if (!activity.live()) b.add("You're on practice money. Tap Practice above your money on Trenches to "
            + "switch to Live to launch a real coin.");
        if (Wallet.address() == null) b.add("No wallet is signed in. Sign in on Account.");
        if (t(name).isEmpty()) b.add("The coin needs a name.");
        if (t(sym).isEmpty()) b.add("The coin needs a ticker.");
        // These still catch over-long text if it reaches a field past its length filter.
        if (t(sym).length() > MAX_SYM) b.add("A ticker is " + MAX_SYM + " characters or fewer.");
        if (t(name).length() > MAX_NAME) b.add("A name is " + MAX_NAME + " characters or fewer.");
        // An over-size picture still counts as picked, so it gets its own message instead of the
        // missing-picture one.
        if (img == null) b.add("The coin needs a picture.");
        else if (img.length > MAX_IMG) b.add("That picture is over 4 MB.");
        // All three texts are checked, but the message always speaks of the name.
        if (hateful(t(name)) || hateful(t(sym)) || hateful(t(desc)))
            b.add("That name will not be launched from Raldaria.");
        // The balance check is skipped on practice money and while walletSol is NaN.
        double sol = activity.walletSol;
        if (activity.live() && !Double.isNaN(sol) && sol < cost()) {
            // The balance rounded down to five decimals, without trailing zeros.
            BigDecimal held = BigDecimal.valueOf(Math.floor(sol * 100000.0) / 100000.0);
            // Example: 0.0123456 SOL floors to 0.01234, and 0.0100 strips to 0.01. A zero balance
            // is set to plain BigDecimal.ZERO so it prints as "0".
            held = held.signum() == 0 ? BigDecimal.ZERO : held.stripTrailingZeros();
            b.add("That needs about " + cost() + " SOL and the wallet holds " + held.toPlainString() + " SOL.");
        }
        return b;
    }

    /**
     * Redraws the blocker list and the lookalike warning. It does nothing before the form is built
     * or during a launch, so step and the hidden list stay untouched until fail clears busy and
     * calls it again.
     */
    public void paint() {
        if (why == null || busy) return;
        List<String> b = blockers();
        StringBuilder sb = new StringBuilder();
        for (String s : b) { if (sb.length() > 0) sb.append('\n'); sb.append("·  ").append(s); }
        why.setText(sb);
        why.setVisibility(b.isEmpty() ? View.GONE : View.VISIBLE);
        // A blocked button is only dimmed, not disabled; confirm checks the blockers again on tap.
        go.setAlpha(b.isEmpty() ? 1f : 0.45f);

        // The name is checked first, the ticker only when the name passes.
        String nameLook = lookalike(t(name));
        // Only one warning shows at a time, and it names the name when both fields are copies.
        String symLook = nameLook == null ? lookalike(t(sym)) : null;
        if (nameLook != null || symLook != null) {
            fake.setText("That " + (nameLook != null ? "name" : "ticker")
                + " is a copy. It uses letters from another alphabet that look like English "
                + "ones, so it is not spelled the way it reads. That is exactly what a coin "
                + "pretending to be another one looks like, and launching makes it permanent.");
            fake.setVisibility(View.VISIBLE);
        } else {
            fake.setVisibility(View.GONE);
        }
    }

    // ================== the confirmation ==================

    private void confirm() {
        // The blockers are checked again at tap time. When any remain, the first one is written
        // under the button and no sheet opens.
        if (busy) return;
        List<String> b = blockers();
        if (!b.isEmpty()) { paint(); step.setText(b.get(0)); return; }

        // The sheet shows the ticker in capitals and the same cost; the launch starts only from
        // its "Launch it" button.
        ViewGroup sheet = activity.openSheet();
        TextView head = Ui.text(activity, "Launch " + t(name) + "?", 18, 0xFFB8B8B8, true);
        head.setPadding(activity.dp(6), 0, 0, activity.dp(8));
        sheet.addView(head);

        TextView body = Ui.text(activity,
            "$" + t(sym).toUpperCase(Locale.US) + " goes on chain for everyone to see and "
            + "trade. It costs about " + cost() + " SOL from your wallet and it can't be undone "
            + "or changed afterwards.", 14, Ui.TEXT, false);
        body.setSingleLine(false); body.setLineSpacing(activity.dp(2), 1f);
        body.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(14));
        sheet.addView(body);

        TextView go2 = Ui.hollowButton(activity, "Launch it", Ui.PURPLE);
        go2.setTextColor(0xFFB8B8B8);
        sheet.addView(go2, new LinearLayout.LayoutParams(-1, -2));
        TextView cancel = Ui.medium(activity, "Not yet", 14.5f, Ui.MUTED);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, activity.dp(14), 0, activity.dp(4));
        sheet.addView(cancel, new LinearLayout.LayoutParams(-1, -2));
        cancel.setOnClickListener(new LaunchClick(this, 4));
        go2.setOnClickListener(new LaunchClick(this, 5));
    }

    /** LaunchClick 0: "Launch another". */
    static void resetForm(Launch l, View v) { l.reset(); }

    /** LaunchClick 1 and 2: the picture circle, or the row beside it. */
    static void onPickCircle(Launch l, View v) { l.pick(); }

    static void onPickRow(Launch l, View v) { l.pick(); }

    /** LaunchClick 3: the form's "Launch coin". */
    static void onConfirmButton(Launch l, View v) { l.confirm(); }

    /** LaunchClick 4: "Not yet". */
    static void dismissConfirm(Launch l, View v) { l.activity.pop(); }

    /** LaunchClick (any other type): "Launch it"; pop runs before launch, so the sheet is gone while progress shows on the form. */
    static void onConfirmLaunch(Launch l, View v) { l.activity.pop(); l.launch(); }

    /**
     * Reads every field once on the main thread, so edits made while the launch runs change
     * nothing that is sent. It sets busy and adds one to Live.inFlight; every exit after this must
     * run release, which takes that one away only on its first run.
     */
    private void launch() {
        if (busy) return;
        String me = Wallet.address();
        if (me == null) { step.setText("No wallet is signed in."); return; }
        final String nm = t(name), sy = t(sym).toUpperCase(Locale.US), de = t(desc);
        final String xu = t(xUrl), tg = t(tgUrl), wb = t(webUrl);
        final byte[] image = img;
        // The button is disabled and the blocker list hidden. fail undoes both; a successful
        // launch hides the whole form instead.
        busy = true; go.setEnabled(false); go.setText("Launching…");
        why.setVisibility(View.GONE);
        step.setText("Uploading the picture…");
        Live.inFlight.incrementAndGet();
        // One flag per launch, captured by release so that repeated calls subtract only once.
        final boolean[] token = {true};
        final Runnable release = new RunDispatcher(4, token);

        // Steps 1 to 4 run off the main thread; say and fail post their text back to it.
        Net.POOL.execute(() -> {
            try {
                // 1. Picture and details to pump.fun's upload endpoint.
                MultipartBody.Builder mp = new MultipartBody.Builder();
                mp.setType(MultipartBody.FORM);
                MediaType pictureType = MediaType.parse(imgType);
                mp.addFormDataPart("file", imgName, RequestBody.create(image, pictureType));
                mp.addFormDataPart("name", nm); mp.addFormDataPart("symbol", sy); mp.addFormDataPart("description", de);
                mp.addFormDataPart("twitter", xu); mp.addFormDataPart("telegram", tg); mp.addFormDataPart("website", wb);
                mp.addFormDataPart("showName", "true");
                MultipartBody metaBody = mp.build();
                Request.Builder ipfs = new Request.Builder();
                ipfs.url(IPFS_URL);
                ipfs.method("POST", metaBody);
                String metadataUri;
                // The request is synchronous inside the pool task, and try-with-resources closes
                // the response on every path.
                try (Response pr = HTTP.newCall(ipfs.build()).execute()) {
                    // A non-success reply stops before any key is made, so no coin and no
                    // transaction exist yet.
                    if (!pr.isSuccessful()) { release.run(); fail("The picture wouldn't upload (" + pr.code() + "). Nothing was launched."); return; }
                    metadataUri = new JSONObject(pr.body().string()).optString("metadataUri", "");
                } catch (IOException e) { release.run(); fail("The picture didn't upload: the server never answered. Nothing was launched."); return; }
                // A reply without metadataUri is treated like a failed upload, because the create
                // request sends it as the coin's uri.
                if (metadataUri.isEmpty()) { release.run(); fail("The upload came back without a link to the coin's details. Nothing was launched."); return; }

                // 2. The mint keypair, made and used on this phone.
                say("Making the coin's key…");
                byte[] seed = new byte[32]; new SecureRandom().nextBytes(seed);
                // The seed must be exactly 32 bytes; a wrong length throws and is caught below as
                // a general failure.
                if (seed.length != 32) throw new IllegalArgumentException("Given secret seed length is not 32");
                // The public key comes from the seed and is cut to 32 bytes; this is the key later
                // searched for among the signers.
                byte[] mintPub = Arrays.copyOf(new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded(), 32);
                Ed25519PrivateKeyParameters mintKey = new Ed25519PrivateKeyParameters(Arrays.copyOf(seed, seed.length), 0);
                // The Base58 form of the public key is the coin's address; it is sent as mint and
                // shown in the result card.
                final String mint = Live.Base58.encode(mintPub);

                // 3. The unsigned transaction.
                say("Building the transaction…");
                JSONObject body = new JSONObject();
                body.put("publicKey", me);
                body.put("action", "create");
                body.put("tokenMetadata", new JSONObject().put("name", nm).put("symbol", sy).put("uri", metadataUri));
                body.put("mint", mint);
                body.put("denominatedInSol", "true");
                // An amount of 0 asks for a create with no buy, which matches the cost line's "No
                // buy is included".
                body.put("amount", 0);
                body.put("slippage", 10);
                body.put("priorityFee", FEE_SOL);
                body.put("pool", "pump");
                Request.Builder treq = new Request.Builder();
                treq.url(TRADE_URL);
                treq.method("POST", RequestBody.create(body.toString(), MediaType.parse("application/json")));
                byte[] unsigned;
                try (Response tr = HTTP.newCall(treq.build()).execute()) {
                    if (!tr.isSuccessful()) {
                        ResponseBody err = tr.body();
                        String t2 = err == null ? "" : err.string();
                        release.run(); fail("The launch was refused: " + (t2.isEmpty() ? tr.code() : t2) + ". Nothing was sent.");
                        return;
                    }
                    unsigned = tr.body().bytes();
                } catch (IOException e) { release.run(); fail("The launch builder never answered. Nothing was sent."); return; }
                // Two 64-byte signatures alone take 128 bytes, so anything under 100 bytes is
                // rejected before parsing.
                if (unsigned.length < 100) { release.run(); fail("The transaction came back empty. Nothing was sent."); return; }

                // 4. Two signers: the owner first, the mint somewhere among them.
                Shape sh = Shape.of(unsigned);
                // The answer must need exactly two signatures and list the wallet's decoded
                // address first, so the wallet signs slot 0 and a transaction for a different
                // payer is refused.
                if (sh == null || sh.signers != 2 || sh.keys.size() < 2
                        || !Arrays.equals(sh.keys.get(0), Tx.b58(me))) {
                    release.run(); fail("The transaction that came back isn't the one asked for. Nothing was signed.");
                    return;
                }
                int mintSlot = -1;
                // Searches only the signer keys for the mint's public key; the last match wins,
                // and no match stops before anything is signed.
                for (int i = 0; i < sh.signers; i++) if (Arrays.equals(sh.keys.get(i), mintPub)) mintSlot = i;
                if (mintSlot < 0) { release.run(); fail("The transaction doesn't carry the new coin's key. Nothing was signed."); return; }

                // The mint signs the message here (plain Ed25519, no prefix or suffix), and its
                // signature goes into its own slot before the wallet sees the bytes.
                byte[] msg = Arrays.copyOfRange(unsigned, sh.msgAt, unsigned.length);
                Ed25519Signer mintSigner = new Ed25519Signer();
                mintSigner.init(true, mintKey);
                mintSigner.update(msg, 0, msg.length);
                byte[] mintSig = mintSigner.generateSignature();
                // The message runs from msgAt to the end and is what both signers sign. Example:
                // with a one-byte signature count, sigAt is 1, so a mint in slot 1 is written over
                // bytes 65 to 128.
                System.arraycopy(mintSig, 0, unsigned, mintSlot * 64 + sh.sigAt, 64);
                final byte[] sigF = mintSig;
                final int mintSlotF = mintSlot;
                say("Waiting for your wallet to sign…");
                // The signature and slot go along so that the mint's signature can be written
                // again into whatever bytes the wallet returns.
                Net.MAIN.post(() -> signWithWallet(unsigned, release, sigF, sh, mintSlotF, mint, nm, sy));
            } catch (Exception e) { release.run(); fail("Something went wrong before anything was sent: " + e.getMessage()); }
        });
    }

    /** The parts of a serialized transaction this screen reads: the signature and message offsets and the account keys. */
    public static final class Shape {
        /**
         * Account keys in message order, each a 32-byte copy; the first signers of them are the
         * signing keys.
         */
        final List<byte[]> keys = new ArrayList<>();
        /**
         * sigAt is where the first 64-byte signature starts, msgAt is where the message starts,
         * and signers is the header's required-signature count.
         */
        int sigAt, msgAt, signers;
        /**
         * Any read past the end throws and becomes null, as does a header whose signer count
         * differs from the signature count.
         */
        public static Shape of(byte[] tx) {
            try {
                // Example: a transaction starting 0x02 gives {2, 1}, so sigAt is 1 and msgAt is 1
                // + 2 × 64 = 129.
                Shape s = new Shape(); int[] sv = shortVec(tx, 0); s.sigAt = sv[1];
                int want = sv[0]; s.msgAt = s.sigAt + want * 64; int p = s.msgAt;
                // With the high bit set at byte 129, the header is read from byte 130, so signers
                // comes after that leading byte.
                if ((tx[p] & 0x80) != 0) p++; // a versioned message leads with the bit
                s.signers = tx[p] & 0xff;
                if (s.signers != want) return null;
                // Moves from the signer count past the three header bytes to the key count.
                p += 3;                       // header is three bytes
                int[] kv = shortVec(tx, p); int at = p + kv[1];
                // Keys are copied from just after the key count's own bytes, 32 at a time.
                for (int i = 0; i < kv[0]; i++) { s.keys.add(Arrays.copyOfRange(tx, at, at + 32)); at += 32; }
                return s;
            } catch (Exception e) { return null; }
        }
        // A compact length: value and the number of bytes it took, at most four.
        public static int[] shortVec(byte[] b, int p) {
            // Seven value bits per byte, lowest first; a set high bit means another byte follows.
            // Example: 0x80 0x01 gives 0 | (1 << 7) = 128 in two bytes, and a lone 0x05 gives {5,
            // 1}. Four bytes that all carry the high bit throw, and a short array throws an index
            // error.
            int v = 0, o = 0;
            do {
                int x = b[p + o] & 0xff;
                v |= (x & 0x7f) << 7 * o;
                o++;
                if ((x & 0x80) == 0) return new int[]{v, o};
            } while (o <= 3);
            throw new IllegalArgumentException("bad length");
        }
    }

    /** On the main thread: the wallet signs, the mint's signature is put back and the transaction is sent. */
    private void signWithWallet(byte[] unsigned, Runnable release, byte[] mintSig, Shape sh,
                                int mintSlot, String mint, String nm, String sy) {
        // Every failure here still runs release before fail, so inFlight drops exactly once.
        Wallet.signTransaction(unsigned, new WalletDoneCallback(mintSlot, sh, this, release, mint, nm, sy, unsigned, mintSig));
    }

    /** WalletDoneCallback: the wallet's answer; the mint's signature is put back and the transaction is sent. */
    static void finishSigning(Launch l, Runnable release, byte[] unsigned, byte[] mintSig, Shape sh, int mintSlot,
                              String mint, String nm, String sy, boolean ok, String signed) {
        if (!ok || signed == null) {
            release.run(); l.fail("Your wallet didn't sign: " + signed + " Nothing was launched."); return;
        }
        // The wallet's answer is decoded back to bytes of the unsigned length; null means it
        // could not be read.
        byte[] tx = Live.decodeSigned(signed, unsigned.length);
        if (tx == null) {
            release.run(); l.fail("The signed transaction came back in a shape this app can't read. Nothing was launched.");
            return;
        }
        // The mint's signature is written again, so the bytes that are sent carry it even if
        // the wallet's copy does not.
        System.arraycopy(mintSig, 0, tx, mintSlot * 64 + sh.sigAt, 64);
        // An owner slot that is still all zero means the wallet did not sign.
        boolean filled = false;
        // Slot 0 at sigAt is the owner's; 64 zero bytes there are taken as unsigned.
        for (int i = 0; i < 64; i++) if (tx[sh.sigAt + i] != 0) { filled = true; break; }
        if (!filled) {
            release.run(); l.fail("Your wallet didn't sign it. Nothing was launched.");
            return;
        }
        String sigB58 = Live.firstSignature(tx);
        // The signed transaction is sent as unwrapped Base64, with its first signature as the
        // id to follow.
        String b64 = Base64.encodeToString(tx, Base64.NO_WRAP);
        l.step.setText("Sending to the network…");
        // Progress and error texts from the broadcast speak of a trade, so they are reworded
        // to say launch before they are shown.
        Live.broadcast(b64, sigB58, 0, new LaunchCallbacks(l), new MultiCallback(l, release, mint, sy, nm, 0));
    }

    /** LaunchCallbacks: the broadcast's progress, which speaks of a trade, reworded to say launch. */
    static void setLaunchStep(Launch l, String s) { l.step.setText(s.replace("trade", "launch")); }

    /** MultiCallback (Live.Sent): the broadcast's outcome. */
    static void onSent(Launch l, Runnable release, String mint, String sy, String nm, String sig, String err) {
        release.run();
        if (err != null) {
            l.fail(err.replace("the trade", "the launch").replace("The trade", "The launch").replace("trade", "launch"));
            return;
        }
        // busy is cleared here without fail, so go stays disabled; done hides the form, and reset
        // later builds a new button.
        l.busy = false;
        l.record(mint, sy, nm, sig);
        l.done(mint, sig, nm, sy);
        l.activity.refreshWallet();
    }

    /** Saves the launch to the user's list of coins, then reloads the list. */
    private void record(String mint, String sym, String nm, String sig) {
        // Nothing is saved without a signed-in user that has an id, and errors while building the
        // row are swallowed.
        if (!Supa.signedIn() || Supa.userId() == null) return;
        try {
            // symbol is cut to 16 characters and name to 64; a missing signature is stored as JSON
            // null.
            JSONArray r = new JSONArray().put(new JSONObject()
                    .put("mint", mint).put("user_id", Supa.userId())
                    .put("symbol", sym.length() > 16 ? sym.substring(0, 16) : sym)
                    .put("name", nm.length() > 64 ? nm.substring(0, 64) : nm)
                    .put("signature", sig == null ? JSONObject.NULL : sig));
            HashMap<String, String> h = new HashMap<>();
            // Asks the service to skip a row that already exists and to return no body.
            h.put("Prefer", "resolution=ignore-duplicates,return=minimal");
            // The list reloads on every answer, whether or not it is an error.
            Supa.rest("POST", "launches", r.toString(), h, new LaunchDoneCallback(this, 1));
        } catch (Exception ignored) {}
    }

    /** LaunchDoneCallback (any other kind): the saved launch's answer; the list reloads. */
    static void f(Launch l, String body, Exception err) { l.loadMine(); }

    // ================== after ==================

    private void done(String mint, String sig, String nm, String sym) {
        // The form is hidden, not removed, and doneBox is emptied first so that a second launch
        // shows only its own card.
        form.setVisibility(View.GONE);
        doneBox.removeAllViews();
        doneBox.setVisibility(View.VISIBLE);
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        card.setBackground(Ui.box(activity, 0xFF060606, Ui.alpha(Ui.GREEN, 0.45f), 14));
        card.addView(Ui.text(activity, nm + " is live", 18, Ui.GREEN, true));
        TextView note = Ui.text(activity,
            "It exists on chain and anyone can trade it. Nothing about it can be changed or taken "
            + "back. Give the board a few minutes to notice it; pump.fun sees it first.", 13.5f, Ui.TEXT, false);
        note.setSingleLine(false); note.setLineSpacing(activity.dp(2), 1f);
        note.setPadding(0, activity.dp(8), 0, activity.dp(10));
        card.addView(note);
        card.addView(Ui.text(activity, "Contract", 12, Ui.DIM, false));
        TextView ca = Ui.text(activity, mint, 13, 0xFFB8B8B8, false);
        ca.setSingleLine(false); ca.setPadding(0, activity.dp(3), 0, activity.dp(12));
        card.addView(ca);
        TextView copy = Ui.hollowButton(activity, "Copy the contract", Ui.GREEN);
        copy.setOnClickListener(new ViewClickListener(this, mint, sym, copy, 10));
        card.addView(copy, new LinearLayout.LayoutParams(-1, -2));
        TextView open = Ui.hollowButton(activity, "Open it in Raldaria", Ui.PURPLE);
        open.setTextColor(0xFFB8B8B8);
        // Opens the new coin inside the app rather than on the web.
        open.setOnClickListener(new ClickRouter3(this, mint, sym, 7));
        LinearLayout.LayoutParams o = new LinearLayout.LayoutParams(-1, -2);
        o.topMargin = activity.dp(8);
        card.addView(open, o);
        TextView again = Ui.medium(activity, "Launch another", 14, Ui.MUTED);
        again.setGravity(Gravity.CENTER); again.setPadding(0, activity.dp(14), 0, activity.dp(2));
        // Swaps this card for a fresh form.
        again.setOnClickListener(new LaunchClick(this, 0));
        card.addView(again, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = activity.dp(14);
        doneBox.addView(card, clp);
    }

    /** ViewClickListener 10: copies the contract; the clip is labelled with the ticker, and the button says Copied even when no clipboard service is found. */
    static void copyContract(Launch l, String mint, String sym, TextView copy, View v) {
        ClipboardManager cb = (ClipboardManager)
                l.activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (cb != null) cb.setPrimaryClip(ClipData.newPlainText(sym, mint));
        copy.setText("Copied");
    }

    /** ClickRouter3 7: opens the new coin inside the app rather than on the web. */
    static void openMintFeed(Launch l, String mint, String sym, View v) { Feed.openMint(l.activity, mint, sym); }

    /** A fresh, empty form for another launch. */
    private void reset() {
        // Only the picture is cleared by hand. Rebuilding the form replaces every field and view
        // with empty ones, while imgName and imgType keep their old values until the next pick
        // sets them.
        img = null;
        form.removeAllViews();
        buildForm();
        form.setVisibility(View.VISIBLE);
        doneBox.setVisibility(View.GONE);
    }

    /** RunDispatcher 4: release exactly once, however many failure paths fire. */
    static void releaseInFlight(boolean[] token) {
        if (token[0]) { token[0] = false; Live.inFlight.decrementAndGet(); }
    }

    /**
     * Callable from the pool thread, since every view change is posted to the main thread. busy is
     * cleared before paint, because paint does nothing while busy.
     */
    private void fail(String why) {
        final String w = why;
        Net.MAIN.post(new LaunchRunnable(this, w, 1));
    }

    /** LaunchRunnable (any other type): a failure's text on the form, which is usable again. */
    static void showFailure(Launch l, String w) {
        l.busy = false; l.go.setEnabled(true); l.go.setText("Launch coin"); l.step.setText(w); l.paint();
    }

    /**
     * Posts progress text, so the pool thread never touches the view.
     */
    private void say(String s) { Net.MAIN.post(new LaunchRunnable(this, s, 0)); }

    /** LaunchRunnable 0: a progress line. */
    static void showStep(Launch l, String s) { l.step.setText(s); }

    /**
     * Hands the link to another app; when no app can take it, nothing happens.
     */
    private void open(String url) {
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    // ================== the picture ==================

    private void pick() {
        // No new picture can be picked during a launch.
        if (busy) return;
        Intent in;
        // API 33 and up use the system photo picker; older versions ask for any openable image
        // content.
        if (Build.VERSION.SDK_INT >= 33) in = new Intent(android.provider.MediaStore.ACTION_PICK_IMAGES).setType("image/*");
        else in = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // If the first intent has no handler, a plain image request is tried, and a short note
        // shows when that fails too.
        try { activity.startActivityForResult(in, PICK); }
        catch (Exception e) { try { activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK); }
            catch (Exception e2) { Picks.Note.make(activity, "No picture app to pick from.", 0).show(); } }
    }

    /**
     * Reads and decodes off the main thread, then stores the result on the main thread; a null Uri
     * is ignored.
     */
    public void picked(final Uri uri) {
        if (uri == null) return;
        Net.POOL.execute(new ActionRunner2(this, 17, uri));
    }

    /** ActionRunner2 17 (on the pool): reads and decodes the picked picture. */
    static void pickedUri(Launch l, Uri uri) {
        MainActivity activity = l.activity;
        byte[] bytes = null; String type = null;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[65536]; int n; long total = 0;
                // Reading stops once more than MAX_IMG + 1 bytes are in, so a huge file is
                // never fully loaded. The kept bytes then exceed the limit and are flagged in
                // the hint and in blockers.
                while ((n = in.read(b)) > 0) { out.write(b, 0, n); total += n; if (total > MAX_IMG + 1) break; }
                bytes = out.toByteArray();
                // The type comes from the content resolver; any read error leaves bytes null.
                type = activity.getContentResolver().getType(uri);
            }
        } catch (Exception ignored) {}
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap bm = null;
        if (bytes != null) {
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // The first decode only reads the size. The sample size doubles while both sides,
            // divided by twice its value, stay at least 256. Example: 2000 × 1500 gives s = 4
            // and a 500 × 375 preview, while 300 × 300 keeps s = 1.
            int s = 1; while ((o.outWidth / (s * 2)) >= 256 && (o.outHeight / (s * 2)) >= 256) s *= 2;
            o.inJustDecodeBounds = false; o.inSampleSize = s;
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        }
        Net.MAIN.post(new ArgsTask(l, bytes, bm, type));
    }

    /** ArgsTask 16: the picked picture, back on the main thread. */
    static void pickedImage(Launch l, byte[] fb, Bitmap fbm, String ft) {
        // Bytes that don't decode as a picture are rejected, and the earlier picture
        // stays.
        if (fb == null || fbm == null) { l.picHint.setText("That picture couldn't be read. Try another one."); return; }
        l.img = fb;
        // A missing or non-image type falls back to image/png. Example: image/jpeg
        // contains "jp", so the upload is named coin.jpg.
        l.imgType = ft != null && ft.startsWith("image/") ? ft : "image/png";
        String ext = l.imgType.contains("jp") ? "jpg" : l.imgType.contains("gif") ? "gif" : l.imgType.contains("webp") ? "webp" : "png";
        l.imgName = "coin." + ext;
        l.pic.setImageBitmap(fbm);
        // An over-size picture is still stored and shown, with a hint that it is too
        // large.
        l.picHint.setText(fb.length > MAX_IMG ? "That picture is over 4 MB. Pick a smaller one." : "Tap to change it.");
        l.paint();
    }

    // ================== your coins ==================

    public void loadMine() {
        // Does nothing before build; a signed-out user gets an empty list.
        if (mineBox == null) return;
        if (!Supa.signedIn() || Supa.userId() == null) { mineBox.removeAllViews(); return; }
        String uid = Supa.userId();
        // This user's 40 most recent launches, newest first.
        Supa.rest("GET", "launches?user_id=eq." + uid
                + "&select=mint,symbol,name,at&order=at.desc&limit=40", null, null, new LaunchDoneCallback(this, 0));
    }

    /** LaunchDoneCallback 0: this user's launches, as rows. */
    static void n(Launch l, String body, Exception err) {
        MainActivity activity = l.activity;
        LinearLayout mineBox = l.mineBox;
        // A body that isn't a JSON array leaves the current list on screen.
        JSONArray arr; try { arr = new JSONArray(body); } catch (Exception e) { return; }
        mineBox.removeAllViews();
        // An empty answer clears the list and shows no heading.
        if (arr.length() == 0) return;
        mineBox.addView(Ui.text(activity, "Your coins", 15, 0xFFB8B8B8, true));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            // Entries that aren't JSON objects are skipped.
            if (r == null) continue;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, activity.dp(10), 0, activity.dp(10));
            LinearLayout left = activity.column();
            left.addView(Ui.text(activity, r.optString("symbol"), 15, 0xFFB8B8B8, true));
            TextView nm = Ui.text(activity, r.optString("name"), 12.5f, Ui.DIM, false);
            nm.setPadding(0, activity.dp(3), 0, 0);
            row.addView(left, Layouts.ColoredText.addThenWeight(1, 0, -2, left, nm));
            row.addView(Ui.medium(activity, "Open  ›", 13, Ui.TEXT));
            String mint = r.optString("mint");
            row.setOnClickListener(new ClickRouter3(l, mint, r, 8));
            // A long tap opens the coin's pump.fun page.
            row.setOnLongClickListener(new LongClickHandler2(l, 1, mint));
            mineBox.addView(row);
            mineBox.addView(activity.hairline());
        }
    }

    /** ClickRouter3 8: a row of your coins opens the coin. */
    static void openMintFromRow(Launch l, String mint, JSONObject r, View v) { Feed.openMint(l.activity, mint, r.optString("symbol")); }

    /** LongClickHandler2 (any other mode): the address is appended to the pump.fun page link unchanged. */
    static boolean openCoinLink(Launch l, String mint, View v) {
        l.open("https://pump.fun/coin/" + mint);
        return true;
    }

    /**
     * Refreshes the wallet balance only on live money and rebuilds the fees card. It then repaints
     * the blockers and reloads the coin list.
     */
    public void shown() {
        if (activity.live()) activity.refreshWallet();
        if (feesBox != null) { feesBox.removeAllViews(); feesBox.addView(MoneyBack.feesCard(activity)); }
        paint();
        loadMine();
    }
}
