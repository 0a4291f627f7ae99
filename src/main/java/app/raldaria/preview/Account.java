/*
 * The account's own screens and the small pieces other pages borrow from them. The borrowed pieces
 * are the section heading (head), its grey note (sub), the small and full-width buttons, the
 * "5m ago" of a server time, and the line-colour row of the Appearance page (look). The profile
 * parts are people lists with their follow buttons, the profile stat columns (follower, following
 * and copier counts), the profile link, and a new picture or banner: picked, decoded off the main
 * thread, cropped, encoded as a JPEG data URL and written to the profile row. The account management
 * section (section) holds the sign-in email with a password-reset link, the phones and browsers that
 * synced, the journal export, deleting the trade notes, signing out everywhere and deleting the
 * account. Replies come back through the numbered dispatcher classes (AccountDone, ButtonRouter,
 * DeferredCall4, ...) to the static handlers below.
 */
package app.raldaria.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The account: its management section, profile pictures, people lists and shared page pieces. */
final class Account {
    private Account() {}

    /** Request codes for the picture pickers (Owned.pick starts them). */
    static final int PICK_AVATAR = 7401, PICK_BANNER = 7402;

    /** Line colours the Appearance page offers: name and colour. */
    static final Object[][] LINES = {
            {"Mint", 0xFF7CF0B4}, {"Violet", 0xFFB28EEB}, {"Sky", 0xFF5BB8FF}, {"Gold", 0xFFE8C15A}, {"White", 0xFFE8E8E8}};

    // -- pieces other pages borrow ----------------------------------------------------------------

    /** A section heading. */
    static TextView head(MainActivity a, String title) {
        TextView t = Ui.text(a, title, 16f, 0xFFB8B8B8, true);
        t.setPadding(0, a.dp(22), 0, a.dp(4));
        return t;
    }

    /** The grey note under a heading; it wraps. */
    static TextView sub(MainActivity a, String note) {
        TextView t = Ui.text(a, note, 13f, Ui.DIM, false);
        t.setSingleLine(false);
        t.setLineSpacing(a.dp(2), 1f);
        t.setPadding(0, 0, 0, a.dp(8));
        return t;
    }

    /** A small outlined button; click may be null and set later. */
    static TextView small(MainActivity a, String label, View.OnClickListener click) {
        TextView b = Ui.medium(a, label, 13.5f, 0xFFB8B8B8);
        b.setGravity(Gravity.CENTER);
        b.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        b.setBackground(Ui.lit(a, 0xFF2B2B2B, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = a.dp(6);
        lp.rightMargin = a.dp(8);
        b.setLayoutParams(lp);
        if (click != null) b.setOnClickListener(click);
        return b;
    }

    /** A full-width button in the given text colour. */
    static TextView button(MainActivity a, String label, int color) {
        TextView b = Ui.medium(a, label, 15f, color);
        b.setGravity(Gravity.CENTER);
        b.setPadding(a.dp(12), a.dp(13), a.dp(12), a.dp(13));
        b.setBackground(Ui.box(a, 0, 0xFF2B2B2B, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = a.dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    /** How long ago a server time was ("5m ago"); "" when it can't be read. */
    static String ago(String iso) {
        long at = Trader.parse(iso);
        return at <= 0 ? "" : MainActivity.ago(at);
    }

    /** ActionRunner2 0: a scroller takes its size once its page is laid out. */
    static void applyLayoutParams(ScrollView s, ViewGroup.LayoutParams lp) { s.setLayoutParams(lp); }

    // -- Appearance: the line colour ----------------------------------------------------------------

    /** Adds the line-colour row to the Appearance page. */
    static void look(MainActivity a, LinearLayout root) {
        root.addView(head(a, "Line colour"));
        root.addView(sub(a, "The colour of price and worth lines."));
        int now = a.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("lineColor", (int) LINES[0][1]);
        LinearLayout row = new LinearLayout(a);
        ArrayList<TextView> chips = new ArrayList<>();
        for (int i = 0; i < LINES.length; i++) {
            TextView c = Journal.chip(a, (String) LINES[i][0], (int) LINES[i][1] == now);
            c.setTextColor((int) LINES[i][1]);
            chips.add(c);
            row.addView(c, Journal.gap(a));
        }
        for (int i = 0; i < chips.size(); i++) chips.get(i).setOnClickListener(new ListClick(a, i, chips));
        root.addView(Journal.strip(a, row));
    }

    /** ListClick 0: a line colour picked; it is saved and the app is built again in it. */
    static void setLineColor(MainActivity a, int idx, ArrayList chips, View v) {
        for (int i = 0; i < chips.size(); i++) Journal.paint(a, (TextView) chips.get(i), i == idx);
        a.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("lineColor", (int) LINES[idx][1])
                .putBoolean("reopen_look", true).apply();
        a.recreate();
    }

    // -- people ---------------------------------------------------------------------------------------

    /** ClickDispatcher3 0: a person's row or name opens their profile. */
    static void openTraderProfile(MainActivity a, String handle, View v) { a.openTrader(handle); }

    /** The link to a profile: the invite link with their handle. */
    static String link(String handle) { return "https://mintora.example/?ref=" + Social.key(handle); }

    /** ClickDispatcher3 1: copies a profile's link. */
    static void copyLink(MainActivity a, String handle, View v) {
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Raldaria", link(handle)));
        Picks.Note.make(a, "Link copied.", Toast.LENGTH_SHORT).show();
    }

    /** ClickDispatcher3 2: shares a profile's link. */
    static void shareLink(MainActivity a, String handle, View v) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "@" + Social.key(handle) + " on Raldaria: " + link(handle));
        try { a.startActivity(Intent.createChooser(send, "Share profile")); } catch (Exception ignored) {}
    }

    /**
     * AccountDoneListener 0: a list of people (profile rows, or rows holding one under "p") with a
     * follow button each; empty is shown when there is nobody.
     */
    static void fillPeopleList(String empty, LinearLayout list, MainActivity a, String body, Exception err) {
        list.removeAllViews();
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows == null) { list.addView(a.status("Couldn't load them right now. Pull down to try again.")); return; }
        if (rows.length() == 0) { list.addView(a.status(empty)); return; }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null && r.optJSONObject("p") != null) r = r.optJSONObject("p");
            if (r != null) list.addView(person(a, r));
        }
    }

    /** One person: picture, name, @handle (marked when followed or copying you) and a follow button. */
    static View person(MainActivity a, JSONObject r) {
        Social.keep(r);
        String id = r.optString("id", ""), handle = MainActivity.text(r, "handle");
        LinearLayout line = new LinearLayout(a);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(a.dp(2), a.dp(9), a.dp(2), a.dp(9));
        line.setBackground(a.pressable());
        ImageView av = Views.circle(a);
        Img.person(av, MainActivity.text(r, "avatar_url"), a.dp(40), MainActivity.shownName(r, "id"));
        line.addView(av, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        LinearLayout who = a.column();
        who.setPadding(a.dp(12), 0, a.dp(8), 0);
        TextView name = Ui.text(a, MainActivity.shownName(r, "id"), 15f, 0xFFB8B8B8, true);
        who.addView(name);
        TextView sub = Ui.text(a, handle.isEmpty() ? "" : "@" + handle, 12f, Ui.DIM, false);
        sub.setPadding(0, a.dp(3), 0, 0);
        who.addView(sub);
        line.addView(who, new LinearLayout.LayoutParams(0, -2, 1f));
        Faces.decorate(name, MainActivity.shownName(r, "id"), id, handle);
        if (!handle.isEmpty()) {
            Social.following(new SocialRunnable(sub, "@" + handle, 1, id));
            line.setOnClickListener(new ClickDispatcher3(a, handle, 0));
        }
        if (Supa.signedIn() && !id.isEmpty() && !id.equals(Supa.userId())) {
            TextView follow = small(a, "Follow", null);
            ((LinearLayout.LayoutParams) follow.getLayoutParams()).topMargin = 0;
            TextViewRunnable restyle = new TextViewRunnable(id, follow, a);
            follow.setOnClickListener(new ActionClickListener4(id, 0, restyle));
            line.addView(follow);
            Social.following(restyle);
        }
        return line;
    }

    /** ActionClickListener4 0: follows or unfollows; the button shows the answer once it's in. */
    static void toggleFollow(String id, TextViewRunnable restyle, View v) {
        restyle.view.setText("…");
        Social.follow(id, !Social.FOLLOWING.contains(id), restyle);
    }

    /** TextViewRunnable 0: a follow button as the follow set stands. */
    static void styleFollowButton(MainActivity a, TextView b, String id) {
        boolean on = Social.FOLLOWING.contains(id);
        b.setText(on ? "Following" : "Follow");
        b.setTextColor(on ? Ui.DIM : 0xFFB8B8B8);
        b.setBackground(on ? Ui.lit(a, 0xFF2B2B2B, 10) : Ui.selected(a, 10));
    }

    // -- profile stat columns --------------------------------------------------------------------------

    /** A stat column (figure over label) in cols, tagged by its label, made on first use. */
    static TextView stat(MainActivity a, LinearLayout cols, String label) {
        View old = cols.findViewWithTag(label);
        if (old != null) return (TextView) ((LinearLayout) old).getChildAt(0);
        LinearLayout c = a.column();
        c.setTag(label);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView fig = Ui.medium(a, "–", 17f, 0xFFB8B8B8);
        c.addView(fig);
        c.addView(Ui.text(a, label, 11.5f, Ui.DIM, false));
        cols.addView(c, new LinearLayout.LayoutParams(0, -2, 1f));
        return fig;
    }

    /** MultiArgTask 0: the Copiers column; on your own profile it opens the list of who copies you. */
    static void showCopierCount(MainActivity a, LinearLayout cols, String count, String label, boolean mine) {
        stat(a, cols, label).setText(count);
        if (mine) cols.findViewWithTag(label).setOnClickListener(new ActivityClickListener3(a, "copiers", 4));
    }

    /** AccountDone 0: a count read (the rows it returns) fills column idx, labelled labels[idx][1]. */
    static void setCountLabel(MainActivity a, LinearLayout cols, int idx, String[][] labels, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        stat(a, cols, labels[idx][1]).setText(rows == null ? "–" : Ui.df("#,##0").format(rows.length()));
    }

    // -- pictures ----------------------------------------------------------------------------------------

    /** ButtonRouter 4: pick a new profile picture. */
    static void pickAvatar(MainActivity a, View v) { Owned.pick(a, PICK_AVATAR); }

    /** ButtonRouter 6: pick a new banner. */
    static void pickBanner(MainActivity a, View v) { Owned.pick(a, PICK_BANNER); }

    /** The activity's result for a picker: true when it was one of these two, now being read. */
    static boolean picked(MainActivity a, int req, Uri uri) {
        if (req != PICK_AVATAR && req != PICK_BANNER) return false;
        if (uri != null) Net.POOL.execute(new DeferredCall4(a, uri, req == PICK_AVATAR));
        return true;
    }

    /** DeferredCall4 0 (off the main thread): decodes the picture near its size, then the crop opens. */
    static void decodeAndPost(MainActivity a, Uri uri, boolean avatar) {
        int w = avatar ? 256 : 960, h = avatar ? 256 : 320;
        Bitmap b = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
            int sample = 1;
            while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= h) sample *= 2;
            BitmapFactory.Options read = new BitmapFactory.Options();
            read.inSampleSize = sample;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) { b = BitmapFactory.decodeStream(in, null, read); }
        } catch (Exception unreadable) {}
        Net.MAIN.post(b == null ? new ActionRunner(a, 1) : new BitmapRunnable(a, b, w, h, avatar, 0));
    }

    /** BitmapRunnable 0: the crop, at the picture's or the banner's size. */
    static void cropPicture(Bitmap b, MainActivity a, int w, int h, boolean avatar) {
        Extras.crop(a, b, w, h, new CropCallback(avatar, a, 0));
    }

    /** CropCallback 0: the cropped picture is encoded off the main thread. */
    static void encodeInBackground(boolean avatar, Bitmap b, MainActivity a) {
        Net.POOL.execute(new DeferredCall4(avatar, b, a));
    }

    /** DeferredCall4 1 (off the main thread): a JPEG data URL, then saved from the main thread. */
    static void encodeJpeg(boolean avatar, Bitmap b, MainActivity a) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 82, out);
        String url = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        Net.MAIN.post(new AccountRunnable(url, a, avatar));
    }

    /** AccountRunnable 1: writes the picture (or banner) into the profile row. */
    static void saveImage(MainActivity a, String url, boolean avatar) {
        savePicture(a, avatar ? "avatar_url" : "banner_url", url, avatar);
    }

    /** ButtonRouter 5: asks, then takes the profile picture off. */
    static void clearAvatar(MainActivity a, View v) {
        a.confirm("Remove your picture?", "Your letter shows in its place.", "Remove", new StringRunnable("avatar_url", a, 0));
    }

    /** ButtonRouter 7: asks, then takes the banner off. */
    static void clearBanner(MainActivity a, View v) {
        a.confirm("Remove your banner?", "The plain colour shows in its place.", "Remove", new StringRunnable("banner_url", a, 0));
    }

    /** StringRunnable 0: empties one picture column of the profile row. */
    static void clearPicture(MainActivity a, String column) {
        savePicture(a, column, null, "avatar_url".equals(column));
    }

    private static void savePicture(MainActivity a, String column, String url, boolean avatar) {
        String me = Supa.userId();
        if (me == null) { Picks.Note.make(a, "Sign in first.", Toast.LENGTH_SHORT).show(); return; }
        JSONObject patch = Clans.arg(column, url == null ? JSONObject.NULL : url);
        HashMap<String, String> h = new HashMap<>();
        h.put("Prefer", "return=minimal");
        Supa.rest("PATCH", "profiles?id=eq." + me, patch.toString(), h,
                new DoneRouter4(a, new AccountRunnable(avatar, url == null ? "" : url, a), 0));
    }

    /** DoneRouter4 0: a profile write is back; then runs only when it was stored. */
    static void onSaveResult(MainActivity a, Runnable then, String body, Exception err) {
        if (err != null) { Picks.Note.make(a, Supa.why(body, "Couldn't save that. Try again in a minute."), Toast.LENGTH_LONG).show(); return; }
        then.run();
    }

    /** AccountRunnable 0: the new picture (or its removal) shows on the bar and the profile. */
    static void showPictureUpdated(MainActivity a, String url, boolean avatar) {
        try {
            if (a.myRow != null) a.myRow.put(avatar ? "avatar_url" : "banner_url", url.isEmpty() ? JSONObject.NULL : url);
        } catch (Exception ignored) {}
        Social.forget(a.myRow);
        if (avatar && a.dockFace != null) Img.profile(a.dockFace, url, a.dp(34), a.dockNameNow == null ? "" : a.dockNameNow.toString());
        Picks.Note.make(a, url.isEmpty() ? (avatar ? "Picture removed." : "Banner removed.")
                : (avatar ? "New picture saved." : "New banner saved."), Toast.LENGTH_SHORT).show();
        if ("profile".equals(a.tab)) a.show("profile");
    }

    /** ActionRunner 1: the picked file couldn't be read as a picture. */
    static void showPictureError(MainActivity a) {
        Picks.Note.make(a, "Couldn't use that picture.", Toast.LENGTH_SHORT).show();
    }

    // -- account management -------------------------------------------------------------------------------

    /** Adds the account section to a settings page: the sign-in line, devices, notes, sign out and delete. */
    static void section(MainActivity a, LinearLayout body) {
        body.addView(head(a, "Account"));
        if (!Supa.signedIn()) { body.addView(sub(a, "Not signed in. Sign in on your profile to keep your trades and follow people.")); return; }
        TextView line = sub(a, "Checking…");
        body.addView(line);
        Supa.auth("GET", "user", new TextDoneListener(line, a));
        body.addView(head(a, "Signed in on"));
        LinearLayout devices = a.column();
        devices.addView(sub(a, "Checking…"));
        body.addView(devices);
        Supa.rest("POST", "rpc/my_devices", "{}", null, new ResultDispatcher2(devices, a, 0));
        body.addView(head(a, "Your notes"));
        body.addView(sub(a, "Your day notes, day journal and trade notes, as one text file you can keep."));
        TextView export = button(a, "Download my notes", Ui.TEXT);
        export.setOnClickListener(new ButtonRouter(a, 0));
        body.addView(export);
        TextView reset = button(a, "Delete my trade notes", Ui.TEXT);
        reset.setOnClickListener(new ButtonRouter(a, 1));
        body.addView(reset);
        body.addView(head(a, "Leaving"));
        TextView out = button(a, "Sign out everywhere", Ui.TEXT);
        out.setOnClickListener(new ButtonRouter(a, 3));
        body.addView(out);
        TextView del = button(a, "Delete my account", Ui.RED);
        del.setOnClickListener(new ButtonRouter(a, 2));
        body.addView(del);
    }

    /** TextDoneListener 0: the signed-in email, with a link to set a password by mail. */
    static void onAccountResult(TextView line, MainActivity a, String body, Exception err) {
        String email = "";
        try { email = new JSONObject(body).optString("email", ""); } catch (Exception ignored) {}
        if (err != null) { line.setText("Couldn't read your account right now."); return; }
        line.setText(email.isEmpty() ? "Signed in with your wallet." : "Signed in as " + email + ".");
        if (email.isEmpty() || !(line.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) line.getParent();
        TextView note = sub(a, "");
        TextView send = small(a, "Email me a password link", null);
        send.setOnClickListener(new TextClickListener2(note, 0, email));
        int at = parent.indexOfChild(line);
        parent.addView(send, at + 1);
        parent.addView(note, at + 2);
    }

    /** TextClickListener2 0: asks the server to email a password link. */
    static void sendResetLink(TextView note, String email, View v) {
        note.setText("Sending…");
        Net.call("POST", Supa.AUTH + "recover", Clans.arg("email", email).toString(), Net.supabase(), new ResultCallback(note, 0));
    }

    /** ResultCallback: the reset link's answer. */
    static void showResetResult(TextView note, int code, String body) {
        note.setText(code >= 200 && code < 300 ? "Sent. The link is in your email."
                : Supa.why(body, code == 0 ? "Couldn't reach Raldaria." : "Couldn't send it right now."));
    }

    /** ResultDispatcher2 0: where the account synced from ([{device, last_seen}]), newest first. */
    static void showDevices(LinearLayout box, MainActivity a, String body, Exception err) {
        box.removeAllViews();
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows == null) { box.addView(sub(a, "Couldn't read them right now.")); return; }
        ArrayList<Object[]> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null) list.add(new Object[]{MainActivity.text(r, "device"), Trader.parse(r.optString("last_seen"))});
        }
        if (list.isEmpty()) { box.addView(sub(a, "Only this phone.")); return; }
        Collections.sort(list, new ComparatorDispatcher(0));
        for (Object[] d : list) {
            String name = ((String) d[0]).isEmpty() ? "A device" : (String) d[0];
            long at = (Long) d[1];
            box.addView(Trader.line(a, name, at > 0 ? "Last seen " + MainActivity.ago(at) : "", "", Ui.TEXT, null));
        }
    }

    /** ComparatorDispatcher 0: devices, the latest seen first. */
    static int compareDevices(Object[] x, Object[] y) { return Long.compare((Long) y[1], (Long) x[1]); }

    /** ButtonRouter 0: the notes file is written off the main thread. */
    static void exportJournal(MainActivity a, View v) {
        String name = "raldaria-notes-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt";
        Net.POOL.execute(new ArgsTask(new StringBuilder(), name, null, a));
    }

    /** ArgsTask 1 (off the main thread): every day note, day journal entry and trade note, in one file. */
    static void writeJournal(StringBuilder out, String name, LinearLayout box, MainActivity a) {
        String[][] parts = {{"daynotes", "Day notes"}, {"dayjournal", "Day journal"}, {Journal.JTAG_PREFS, "Trade notes"}, {"journal", "Trade notes, written"}};
        String[][] counts = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            TreeMap<String, Object> all = new TreeMap<>(a.getSharedPreferences(parts[i][0], Context.MODE_PRIVATE).getAll());
            counts[i] = new String[]{parts[i][1], String.valueOf(all.size())};
            if (all.isEmpty()) continue;
            out.append(parts[i][1]).append('\n');
            for (Map.Entry<String, Object> e : all.entrySet()) out.append(e.getKey()).append("  ").append(e.getValue()).append('\n');
            out.append('\n');
        }
        String path = null;
        try {
            File dir = new File(a.getCacheDir(), "share");
            dir.mkdirs();
            File f = new File(dir, name);
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(out.toString().getBytes("UTF-8")); }
            path = f.getName();
        } catch (Exception ignored) {}
        Net.MAIN.post(new ArgsTask(path, a, box, counts, 0));
    }

    /** ArgsTask 0: the notes file is ready (path null when it couldn't be written): the share sheet opens. */
    static void fillRows(String path, MainActivity a, LinearLayout box, String[][] counts) {
        int n = 0;
        for (String[] c : counts) n += Integer.parseInt(c[1]);
        if (path == null || n == 0) {
            Picks.Note.make(a, path == null ? "Couldn't make the file." : "No notes to download yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse("content://" + Share.AUTH + "/" + path);
        try {
            a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, "Raldaria notes")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Save or send your notes"));
        } catch (Exception e) {
            Picks.Note.make(a, "Couldn't make the file.", Toast.LENGTH_SHORT).show();
        }
    }

    /** ButtonRouter 1: asks before the trade notes go. */
    static void confirmResetNotes(MainActivity a, View v) {
        a.confirm("Delete your trade notes?",
                "Grades, feelings, setups, mistakes, tags, theses and notes on every trade are removed from this phone. The trades stay.",
                "Delete notes", new ActionRunner(a, 0));
    }

    /** ActionRunner 0: the trade notes are removed. */
    static void resetTradeNotes(MainActivity a) {
        a.getSharedPreferences(Journal.JTAG_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        a.getSharedPreferences("journal", Context.MODE_PRIVATE).edit().clear().apply();
        Picks.Note.make(a, "Trade notes deleted.", Toast.LENGTH_SHORT).show();
    }

    /** ButtonRouter 3: asks before every session ends. */
    static void confirmSignOutEverywhere(MainActivity a, View v) {
        a.confirm("Sign out everywhere?", "Every phone and browser signed in to your Raldaria account is signed out, this one too.",
                "Sign out everywhere", new ActionRunner(a, 2));
    }

    /** ActionRunner 2: ends every session of the account. */
    static void signOutEverywhere(MainActivity a) {
        Supa.auth("POST", "logout?scope=global", new ActivityDoneRouter(a, 0));
    }

    /** ActivityDoneRouter 0: signed out everywhere (or the account deleted): this phone signs out too. */
    static void onSignOutEverywhere(MainActivity a, String body, Exception err) {
        if (err != null) { Picks.Note.make(a, Supa.why(body, "That didn't go through. Try again in a minute."), Toast.LENGTH_LONG).show(); return; }
        Supa.signOut();
        a.forgetMe();
        Social.FOLLOWING.clear();
        Social.followingRead = Social.copiersRead = false;
        a.closeAll();
        a.show("profile");
        Picks.Note.make(a, "Done. You're signed out.", Toast.LENGTH_SHORT).show();
    }

    /** ButtonRouter 2: the delete sheet: type DELETE to confirm. */
    static void openDeleteSheet(MainActivity a, View v) {
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, "Delete your account", 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        s.addView(sub(a, "Your profile, follows, posts and shared trades are deleted for good. Your wallet and the practice book on this phone stay. Type DELETE to go ahead."));
        EditText field = a.field("DELETE", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        s.addView(field, new LinearLayout.LayoutParams(-1, -2));
        TextView hint = sub(a, "");
        TextView go = button(a, "Delete my account", Ui.RED);
        go.setOnClickListener(new InputClickListener(field, a, hint, 0));
        s.addView(go);
        s.addView(hint);
    }

    /** InputClickListener 0: deletes the account once DELETE is typed. */
    static void confirmDeleteAccount(EditText field, TextView hint, MainActivity a, View v) {
        if (!"DELETE".equals(field.getText().toString().trim())) { hint.setText("Type DELETE to confirm."); return; }
        hint.setText("Deleting…");
        Supa.rest("POST", "rpc/delete_account", "{}", null, new ActivityDoneRouter(a, 0));
    }
}
