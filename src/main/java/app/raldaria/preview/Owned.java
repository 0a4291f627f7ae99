/*
 * Lists the signed-in user's launched coins and edits the clan face: picture, banner, X handle and
 * bio. Listing runs load, then fetchMintDetails, then showOwnedRows: launches are read from the
 * backend, their mints are priced through GeckoTerminal, and only coins with a trading pool become
 * board rows. Editing starts at sheet, which stores clanId and after in static fields that every
 * later save reads, so sheet must run before any pick or save. Picked images are decoded off the
 * main thread, cropped, JPEG-encoded and sent through brand, just like the typed fields.
 */
package app.raldaria.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Owned {
    private Owned() {}

    /**
     * These public one-line methods forward to private workers with the arguments reordered; the
     * lambdas in this class call the public names.
     */
    public static void showOwnedCoins(LinearLayout owned, MainActivity ui, TextView note, String body, Exception error) { showOwnedRows(ui, owned, note, body, error); }
    public static void afterSheetSaved(MainActivity ui, Boolean saved) { afterSheetSavedAction(ui, saved); }

    /**
     * Builds the clan_brand RPC body from clanId, which the last sheet call set, plus the four
     * brand keys. The reply code goes to brandSaved, which shows a toast and hands done a boolean.
     */
    public static void brand(MainActivity ui, JSONObject fields, Consumer<Boolean> done) {
        JSONObject body = new JSONObject();
        try {
            body.put("p_clan", clanId);
            // Every field is sent; the ones not being changed go as null.
            for (String key : new String[] { "p_avatar", "p_banner", "p_x", "p_bio" }) {
                body.put(key, fields.has(key) ? fields.get(key) : JSONObject.NULL);
            }
        } catch (Exception ignored) {}
        Supa.rpcCoded("clan_brand", body, (code, reply) -> brandSaved(ui, done, code, reply));
    }

    public static void uploadPicked(boolean avatar, Bitmap bitmap, MainActivity ui) { uploadPickedImage(avatar, ui, bitmap); }
    public static void saveBrand(EditText x, EditText bio, MainActivity ui, View note) { saveBrandAction(x, bio, ui, note); }
    public static void decodeSampled(MainActivity ui, Uri uri, int pxh, int pxw, boolean avatar) { decodeSampledBitmap(ui, uri, pxh, pxw, avatar); }
    public static void pickBanner(MainActivity ui, View note) { pickBannerAction(ui, note); }
    public static void loadMints(LinearLayout owned, MainActivity ui, TextView note, String body, Exception error) { fetchMintDetails(note, ui, owned, body, error); }
    public static void pickPicture(MainActivity ui, View note) { pickPictureAction(ui, note); }
    public static void cropPicked(Bitmap bitmap, MainActivity ui, int pxw, int pxh, boolean avatar) { cropPickedBitmap(bitmap, ui, pxw, pxh, avatar); }
    public static void runAfter(Boolean saved) { runAfterIfSaved(saved); }
    public static void brandSaved(MainActivity ui, Consumer<Boolean> done, int code, String body) { brandSavedAction(ui, done, code, body); }
    public static void onBrandResult(MainActivity ui, Consumer<Boolean> done, int code, String body) { brandSavedAction(ui, done, code, body); }
    public static void applyBitmap(Bitmap bitmap, MainActivity ui, int pxw, int pxh, boolean avatar) { cropPickedBitmap(bitmap, ui, pxw, pxh, avatar); }
    public static void applyUri(MainActivity ui, Uri uri, int pxh, int pxw, boolean avatar) { decodeSampledBitmap(ui, uri, pxh, pxw, avatar); }
    /** DoneCallback (activity, layout, text): the launches read; DoneCallback (text, activity, layout): their prices. */
    public static void a(LinearLayout owned, MainActivity ui, TextView note, String body, Exception error) { fetchMintDetails(note, ui, owned, body, error); }
    public static void g(LinearLayout owned, MainActivity ui, TextView note, String body, Exception error) { showOwnedRows(ui, owned, note, body, error); }

    /** Runs after a successful save. */
    static Runnable after;

    /**
     * Rebuilds the owned list from the GeckoTerminal multi-token reply. Each row becomes a Coin,
     * and only coins with at least one top pool are added. The empty note and the tab count both
     * come from how many rows were shown.
     */
    private static void showOwnedRows(MainActivity activity, LinearLayout owned, TextView note, String body, Exception error) {
        if (!"owned".equals(activity.feed)) return; // Another tab is showing now.
        owned.removeAllViews();
        int shown = 0;
        // Set once the data array parses, so an empty result can tell "nothing trading" apart from
        // "couldn't read the reply".
        boolean read = false;
        try {
            JSONArray rows = new JSONObject(body).getJSONArray("data");
            read = true;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject v = rows.getJSONObject(i);
                JSONObject attrs = v.getJSONObject("attributes");
                Coin c = new Coin();
                c.mint = attrs.optString("address");
                c.symbol = attrs.optString("symbol", "?");
                c.name = attrs.optString("name", c.symbol);
                // Checking isNull first keeps a JSON null from being read as text.
                c.image = attrs.isNull("image_url") ? "" : attrs.optString("image_url", "");
                if (c.image.endsWith("missing.png")) c.image = ""; // Placeholder image: treat it as none.
                c.price = Coin.num(attrs, "price_usd");
                c.mcap = Coin.num(attrs, "market_cap_usd");
                // When market cap is missing (NaN), the fully diluted value is used instead.
                if (Double.isNaN(c.mcap)) c.mcap = Coin.num(attrs, "fdv_usd");
                JSONArray pools = v.optJSONObject("relationships") == null ? null : v.getJSONObject("relationships").getJSONObject("top_pools").optJSONArray("data");
                if (pools == null || pools.length() == 0) continue; // No pool yet: not trading.
                // Only the first pool is used, and its id loses the network prefix so that pool
                // holds the bare address.
                c.pool = pools.getJSONObject(0).optString("id").replace("solana_", "");
                owned.addView(activity.boardRow(c));
                shown++;
            }
        } catch (Exception e) { }
        note.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
        if (shown == 0) note.setText(read ? "None of your coins is trading yet. The board picks them up a few minutes after launch."
                : "Couldn't read your coins' prices right now. Try again in a minute.");
        activity.tabCount("owned", shown);
    }

    /**
     * Turns the launches reply into a comma-joined mint list for one priced lookup. A parse
     * failure or an empty array stops here with a message, and the GeckoTerminal call is skipped.
     */
    private static void fetchMintDetails(TextView note, MainActivity activity, LinearLayout owned, String body, Exception error) {
        JSONArray launches;
        try {
            launches = new JSONArray(body);
        } catch (Exception e) {
            note.setText("Couldn't read your coins right now.");
            return;
        }
        if (launches.length() == 0) {
            note.setText("You haven't launched a coin yet. Launch one from the + menu.");
            return;
        }
        StringBuilder mints = new StringBuilder();
        for (int i = 0; i < launches.length(); i++) {
            String mint = launches.optJSONObject(i).optString("mint");
            if (mint.isEmpty()) continue;
            // The separator is added only after the first mint, so launches with mints "A", "" and
            // "B" give "A,B".
            mints.append(mints.length() == 0 ? "" : ",").append(mint);
        }
        // The top_pools include supplies the relationships that showOwnedRows needs; without a
        // pool, every coin would be skipped.
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mints + "?include=top_pools", null,
                new DoneCallback(note, activity, owned));
    }

    /**
     * Clears the list and shows the note before anything else, so a signed-out user sees only the
     * sign-in message.
     */
    public static void load(MainActivity activity, LinearLayout owned, TextView note) {
        owned.removeAllViews();
        note.setVisibility(View.VISIBLE);
        if (!Supa.signedIn() || Supa.userId() == null) {
            note.setText("Sign in to see the coins you launched.");
            return;
        }
        note.setText("Reading your coins…");
        // The query keeps the user's own launches, newest first by at, capped at 30.
        Supa.rest("GET", "launches?user_id=eq." + Supa.userId() + "&select=mint,symbol,name,at&order=at.desc&limit=30", null, null,
                new DoneCallback(activity, owned, note));
    }


    /**
     * The request code decides the target size: a 256×256 avatar or a 960×320 banner. Decoding
     * runs on a new thread because it opens and reads the image twice.
     */
    public static void picked(MainActivity activity, int req, Uri uri) {
        boolean avatar = req == PICK_AVATAR;
        int pxw = avatar ? 256 : 960;
        int pxh = avatar ? 256 : 320;
        new Thread(() -> decodeSampled(activity, uri, pxh, pxw, avatar)).start();
    }

    /**
     * Builds the clan face sheet and records clan and reload in statics for brand and the
     * after-save hooks. The Picture and Banner buttons start the picker; Save sends the text
     * fields.
     */
    public static void sheet(MainActivity activity, String clan, JSONObject mine, Runnable reload) {
        clanId = clan;
        after = reload;
        LinearLayout sheet = activity.openSheet();

        sheet.addView(Ui.text(activity, "Clan face", 18f, 0xFFB8B8B8, true));
        TextView faceInfo = Ui.text(activity, "What everyone sees on your clan's page. Only the owner can change it.", 12.5f, Ui.DIM, false);
        faceInfo.setSingleLine(false);
        faceInfo.setPadding(0, activity.dp(4f), 0, activity.dp(10f));
        LinearLayout faceBtns = Layouts.ColoredText.labeledRow(sheet, activity, faceInfo);
        TextView engle = Ui.hollowButton(activity, "Picture", Ui.PURPLE);
        TextView engle2 = Ui.hollowButton(activity, "Banner", Ui.PURPLE);
        engle.setTextColor(0xFFB8B8B8); engle2.setTextColor(0xFFB8B8B8);
        // A width of 0 with weight 1 (and the weighted add below) splits the row evenly between
        // the two buttons, with a gap after the first.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1f); half.rightMargin = activity.dp(8f);
        faceBtns.addView(engle, half); Layouts.ColoredText.addWeighted(1f, 0, -2, faceBtns, engle2);
        sheet.addView(faceBtns);
        engle.setOnClickListener(c -> pickPicture(activity, c));
        engle2.setOnClickListener(c -> pickBanner(activity, c));

        sheet.addView(Journal.label(activity, "X handle"));
        EditText x = activity.field("withoutthe@", InputType.TYPE_CLASS_TEXT);
        x.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
        // isNull guards keep a JSON null from filling the field as text; a null mine leaves both
        // fields empty.
        x.setText(mine == null || mine.isNull("x_handle") ? "" : mine.optString("x_handle"));
        sheet.addView(x);

        sheet.addView(Journal.label(activity, "Bio"));
        EditText bio = activity.field("What the clan is about (200 letters)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        bio.setSingleLine(false);
        bio.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        bio.setText(mine == null || mine.isNull("bio") ? "" : mine.optString("bio"));
        sheet.addView(bio);

        TextView saveBtn = Ui.hollowButton(activity, "Save", Ui.GREEN);
        saveBtn.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams tall = new LinearLayout.LayoutParams(-1, -2);
        tall.topMargin = activity.dp(12f);
        sheet.addView(saveBtn, tall);
        saveBtn.setOnClickListener(v -> saveBrand(x, bio, activity, v));
    }

    /**
     * Request codes given to startActivityForResult; picked compares against PICK_AVATAR to choose
     * the avatar size.
     */
    static final int PICK_AVATAR = 7201;
    static final int PICK_BANNER = 7202;

    static String clanId;

    /**
     * On API 33 and up this uses the system photo picker, and on older versions the generic
     * content chooser. With no app to handle it, a toast is shown.
     */
    public static void pick(MainActivity activity, int req) {
        Intent intent = Build.VERSION.SDK_INT >= 33
                ? new Intent(android.provider.MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            activity.startActivityForResult(intent, req);
        } catch (Exception noPicker) {
            Picks.Note.make(activity, "No picture picker on this phone.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null bitmap means decoding failed, so the user is told and nothing is uploaded.
     */
    private static void cropPickedBitmap(Bitmap b, MainActivity activity, int pxw, int pxh, boolean avatar) {
        if (b == null) { Picks.Note.make(activity, "Couldn't use that picture.", Toast.LENGTH_SHORT).show(); return; }
        Extras.crop(activity, b, pxw, pxh, result -> uploadPickedImage(avatar, activity, result));
    }

    /**
     * Used after image uploads: it runs the reload but leaves the sheet open, unlike
     * afterSheetSavedAction.
     */
    static void runAfterIfSaved(Boolean saved) { if (saved) { if (after != null) after.run(); } }

    /**
     * Sends only the avatar or banner key, so brand fills the other three keys with null.
     */
    private static void uploadPickedImage(boolean avatar, MainActivity activity, Bitmap b) {
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 82, box);
        // NO_WRAP keeps the base64 text on one line inside the data URL.
        String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(box.toByteArray(), Base64.NO_WRAP);
        JSONObject body = new JSONObject();
        try { body.put(avatar ? "p_avatar" : "p_banner", dataUrl); } catch (Exception ignored) {}
        brand(activity, body, saved -> runAfter(saved));
    }

    /**
     * Reads only the bounds first, then decodes again with a power-of-two sample size so a large
     * photo isn't loaded at full size. Any failure leaves the bitmap null.
     */
    private static void decodeSampledBitmap(MainActivity activity, Uri uri, int pxh, int pxw, boolean avatar) {
        Bitmap b = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Halve the sample size while both sides still stay at or above their targets.
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= pxw && bounds.outHeight / (sample * 2) >= pxh) sample *= 2;
            // For example, a 3000×4000 photo with target 256 gives sample 8, because 3000/16 = 187
            // falls below 256, so about 375×500 is decoded. The width is compared with pxw and the
            // height with pxh.
            BitmapFactory.Options read = new BitmapFactory.Options();
            read.inSampleSize = sample;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                b = BitmapFactory.decodeStream(in, null, read);
            }
        } catch (Exception unreadable) { }
        final Bitmap photo = b;
        // Cropping shows UI, so it is posted back to the main thread.
        Net.MAIN.post(() -> cropPicked(photo, activity, pxw, pxh, avatar));
    }

    private static void pickBannerAction(MainActivity activity, View note) { pick(activity, PICK_BANNER); }
    private static void pickPictureAction(MainActivity activity, View note) { pick(activity, PICK_AVATAR); }

    /**
     * Used after Save: it closes the sheet, then reloads.
     */
    private static void afterSheetSavedAction(MainActivity activity, Boolean saved) { if (saved) { activity.pop(); if (after != null) after.run(); } }

    /**
     * Whitespace is trimmed and every "@" is removed from the handle; the avatar and banner go as
     * null.
     */
    private static void saveBrandAction(EditText x, EditText bio, MainActivity activity, View note) {
        JSONObject b = new JSONObject();
        try {
            b.put("p_x", x.getText().toString().trim().replace("@", ""))
                .put("p_bio", bio.getText().toString().trim());
        } catch (Exception ignored) {}
        brand(activity, b, saved -> afterSheetSaved(activity, saved));
    }

    private static void brandSavedAction(MainActivity activity, Consumer<Boolean> done, int code, String body) {
        // Any 2xx code counts as saved; 403 gets the owner-only message.
        boolean ok = code >= 200 && code < 300;
        Picks.Note.make(activity, ok ? "Saved." : code == 403 ? "Only the clan's owner can change that." : "Couldn't save it right now.", Toast.LENGTH_SHORT).show();
        done.accept(ok);
    }
}
