/*
 * Builds the holders card for a coin: it adds a loading line, then fires two separate lookups
 * whose answers land in a shared two-slot array. A countdown that starts at two paints the summary
 * only after both callbacks have returned, whether or not they succeeded. A separate chain of
 * three RPC calls through Chain fills the top-wallets list beneath the summary, and an optional
 * insiders line is checked alongside. The first lookup's attributes can also fill a separate About
 * box. The tap handlers at the end open links, expand the description and restyle the insiders
 * line once its result arrives.
 */
package app.raldaria.preview;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holder counts, where the supply sits, and the creator. */
final class Holders {
  /**
   * Only static helpers; never instantiated.
   */
  private Holders() {}

  /** The holders section, rebuilt when the data arrives. */
  public static View card(MainActivity a, Coin c) {
    // Passing null for the About box means the first lookup's attributes are used only for the
    // holder figures.
    return card(a, c, null);
  }

  /**
   * Returns the card at once with placeholder text. Every later change arrives through callbacks
   * that edit views already inside it, so the returned card can be attached before any answer
   * comes.
   */
  public static View card(MainActivity a, Coin c, LinearLayout about) {
    ViewGroup card = a.card();
    card.addView(Ui.text(a, "Who holds it", 14, Ui.TEXT, false));

    LinearLayout body = a.column();
    TextView status = Ui.text(a, "Reading the holders…", 13.5f, Ui.DIM, false);
    status.setPadding(0, a.dp(8), 0, a.dp(4));
    body.addView(status);
    card.addView(body);

    // Without a mint address no request is sent at all, so only the loading line is reworded and
    // nothing else is added.
    if (c.mint == null || c.mint.isEmpty()) {
      status.setText("This coin's address isn't known here.");
    } else {
      // The insiders line, checked on its own while the rest loads.
      if (Insiders.applies(c)) {
        TextView ins =
            Ui.text(a, "Insiders at launch: checking the first trades…", 13, Ui.DIM, false);
        ins.setSingleLine(false);
        ins.setLineSpacing(a.dp(2), 1f);
        ins.setPadding(0, a.dp(10), 0, 0);
        card.addView(ins);
        Insiders.check(c, new ResultCallback(ins, 0));
      }

      // Slot 0 gets the holder block from the first lookup and slot 1 the matching search entry;
      // either stays null when its source fails.
      JSONObject[] data = new JSONObject[2];
      // A one-element array lets the lambdas decrement it: it goes from 2 to 1 after the first
      // answer and from 1 to 0 after the second, and only then does paint run.
      int[] pending = {2};
      DispatchRunnable done = new DispatchRunnable(pending, a, body, c, data);

      // GeckoTerminal: the holder count and the spread by holder size.
      Net.get(
          "https://api.geckoterminal.com/api/v2/networks/solana/tokens/" + c.mint + "/info",
          null,
          new ResultRouter(data, about, a, done));

      // The top wallets, underneath.
      LinearLayout wallets = a.column();
      // The wallets column is added after the summary body, so its rows always sit underneath even
      // if they finish loading first.
      card.addView(wallets);
      topHolders(a, wallets, c);

      // Jupiter: creator, organic score.
      Net.get(
          "https://lite-api.jup.ag/tokens/v2/search?query=" + c.mint,
          null,
          new DoneDispatcher(c, data, done, 6));
    }
    return card;
  }

  /** The largest holders, as rows of owner and share of the supply. */
  public static void topHolders(MainActivity a, LinearLayout wallets, Coin c) {
    // This status line is the column's only child until the largest-accounts answer arrives; on
    // success it is cleared with everything else, and on failure it is reworded.
    TextView status = Ui.text(a, "Reading the top wallets…", 12.5f, Ui.DIM, false);
    status.setPadding(0, a.dp(12), 0, 0);
    wallets.addView(status);

    String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTokenSupply\",\"params\":[\""
        + c.mint + "\"]}";
    // The supply call runs first because each wallet's share divides by it. If it fails or lacks
    // uiAmount, the supply stays NaN and the next call still runs.
    Chain.rpc(body, 0, new HolderDone(c, status, wallets, a));
  }

  /** HolderDone 1: the supply, then the largest accounts. */
  static void onTotalResult(Coin c, TextView status, LinearLayout wallets, MainActivity a, String sj, Exception se) {
      double supply = Double.NaN;
      if (sj != null) {
        try { supply = new JSONObject(sj).getJSONObject("result")
          .getJSONObject("value").optDouble("uiAmount", Double.NaN); } catch (Exception e) { /* nothing */ }
      }
      // Copied into a final local so the nested callback can capture it.
      final double totalSupply = supply;
      Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTokenLargestAccounts\",\"params\":[\""
          + c.mint + "\"]}", 0, new DoneRouter(status, wallets, a, totalSupply, 0));
  }

  /**
   * Second step of the chain: it takes the largest token accounts, asks who owns each one, then
   * redraws the column. Any parse failure, including a null reply, leaves top null and ends with
   * the failure message.
   */
  static void readLargestAccounts(TextView status, LinearLayout wallets, MainActivity a, double totalSupply, String j, Exception e) {
        JSONArray top = null;
        try { top = new JSONObject(j).getJSONObject("result").getJSONArray("value"); }
        catch (Exception err) { /* nothing */ }
        if (top == null || top.length() == 0) {
          status.setText("The top wallets couldn't be read right now.");
          return;
        }
        final JSONArray tops = top;

        // The owners behind those token accounts, one more call, then the rows.
        int n = Math.min(10, tops.length());
        String[] owners = new String[n];
        double[] amounts = new double[n];
        StringBuilder keys = new StringBuilder();
        String[] accounts = new String[n];
        for (int i = 0; i < n; i++) {
          JSONObject o = tops.optJSONObject(i);
          accounts[i] = o.optString("address");
          amounts[i] = o.optDouble("uiAmount", 0);
          keys.append(i == 0 ? "" : ",").append("\"").append(accounts[i]).append("\"");
        }
        // Owners are matched back by position in the reply. A missing or unparsable entry leaves
        // that owner null, and its row falls back to the token account address.
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getMultipleAccounts\",\"params\":[["
          + keys + "],{\"encoding\":\"jsonParsed\"}]}", 0, (j2, e2) -> {
            try {
              JSONArray vals = new JSONObject(j2).getJSONObject("result").getJSONArray("value");
              for (int i = 0; i < n && i < vals.length(); i++) {
                JSONObject acc = vals.optJSONObject(i);
                if (acc == null) continue;
                owners[i] = acc.getJSONObject("data").getJSONObject("parsed")
                    .getJSONObject("info").optString("owner", null);
              }
            } catch (Exception err) { /* the accounts still show */ }

            // Clearing here removes the status line before the heading and rows go in.
            wallets.removeAllViews();
            TextView head = Ui.text(a, "Top wallets", 13.5f, Ui.TEXT, false);
            head.setPadding(0, a.dp(14), 0, a.dp(4));
            wallets.addView(head);

            for (int i = 0; i < n; i++) {
              String who = owners[i] != null ? owners[i] : accounts[i];
              LinearLayout row = new LinearLayout(a);
              row.setGravity(Gravity.CENTER_VERTICAL);
              row.setPadding(0, a.dp(6), 0, a.dp(6));

              TextView rank = Ui.text(a, (i + 1) + "", 12.5f, Ui.DIM, false);
              row.addView(rank, new LinearLayout.LayoutParams(a.dp(22), -2));

              // Addresses longer than ten characters keep only their first and last four; for
              // example, a 44-character address becomes 4 characters, an ellipsis, then 4
              // characters.
              String shown = who.length() > 10
                  ? who.substring(0, 4) + "…" + who.substring(who.length() - 4) : who;
              row.addView(Ui.medium(a, shown, 13, 0xFFB8B8B8), new LinearLayout.LayoutParams(0, -2, 1f));

              // Share of the supply in percent: 5,000,000 held of a 1,000,000,000 supply gives
              // 0.50%. An unknown or non-positive supply shows a dash instead.
              String pct = Double.isNaN(totalSupply) || totalSupply <= 0
                  ? "—" : String.format(Locale.US, "%.2f%%", (amounts[i] / totalSupply) * 100);
              TextView share = Ui.medium(a, pct, 13, Ui.TEXT);
              share.setPadding(0, 0, a.dp(10), 0);
              row.addView(share);
              TextView track = Ui.medium(a, Tracked.has(a, who) ? "Tracking" : "Track", 12.5f, Ui.PURPLE);
              track.setOnClickListener(x -> trackFromHolder(a, who, track, x));
              row.addView(track);
              row.setOnClickListener(x -> openFromHolder(a, who, x));

              wallets.addView(row);
            }
            TextView note = Ui.text(
                a, "The biggest are often the pool or an exchange, not a person.",
                11.5f, Ui.DIM, false);
            note.setPadding(0, a.dp(4), 0, 0);
            wallets.addView(note);
          });
  }

  /**
   * The attributes go two ways: the holders block goes into slot 0 for the summary, and the whole
   * attributes object goes to the About box. When parsing fails both stay null, and the countdown
   * still ticks, so the summary is never left waiting.
   */
  static void onListResult(JSONObject[] data, LinearLayout about, MainActivity a, DispatchRunnable done, String json, Exception e) {
      JSONObject attrs = null;
      try {
        attrs = new JSONObject(json).getJSONObject("data").getJSONObject("attributes");
        data[0] = attrs.optJSONObject("holders");
      } catch (Exception ex) { /* handled in paint */ }
      if (about != null) paintAbout(a, about, attrs);
      done.run();
  }

  /**
   * The search can return several tokens. Only an entry whose id equals the mint exactly is kept,
   * the last one if several match, and no match leaves slot 1 null.
   */
  static void storeSearchResult(Coin c, JSONObject[] data, DispatchRunnable done, String json, Exception e) {
      try {
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++)
          if (c.mint.equals(arr.getJSONObject(i).optString("id"))) data[1] = arr.getJSONObject(i);
      } catch (Exception ex) { /* handled in paint */ }
      done.run();
  }

  /** The number in the string, or NaN when there is none. */
  public static double parse(String s) {
    // Catching every exception covers both a non-numeric string and null, so an empty or missing
    // band gives NaN instead of throwing.
    try { return Double.parseDouble(s); } catch (Exception e) { return Double.NaN; }
  }

  /**
   * Called once per answered source; only the call that brings the count to zero paints, so the
   * summary waits for both.
   */
  static void finishWhenAllLoaded(int[] pending, MainActivity a, LinearLayout body, Coin c, JSONObject[] data) {
      if (--pending[0] != 0) return;
      paint(a, body, c, data[0], data[1]);
  }

  public static void paint(MainActivity a, LinearLayout body, Coin c, JSONObject geckoHolders, JSONObject search) {
    // Clears the loading line; the body is rebuilt from scratch on every call.
    body.removeAllViews();
    // With both sources empty, one message replaces the whole summary; the insiders line and the
    // wallets are left as they are.
    if (geckoHolders == null && search == null) {
      TextView t = Ui.text(a, "Neither holder source answered right now, so this couldn't be checked.",
          13.5f, Ui.DIM, false);
      t.setSingleLine(false);
      t.setPadding(0, a.dp(8), 0, 0);
      body.addView(t);
      return;
    }

    long count = geckoHolders != null ? geckoHolders.optLong("count", 0) : 0;
    // A count of zero is treated as unknown, so the search's holderCount fills in; if both are
    // zero the count line is left out.
    if (count == 0 && search != null) count = search.optLong("holderCount", 0);
    if (count > 0) {
      TextView n = Ui.medium(a, String.format(Locale.US, "%,d holders", count), 16, 0xFFB8B8B8);
      n.setPadding(0, a.dp(8), 0, a.dp(6));
      body.addView(n);
    }

    // Where the supply sits, the four bands GeckoTerminal reports.
    double top10 = Double.NaN;
    JSONObject dist = geckoHolders != null ? geckoHolders.optJSONObject("distribution_percentage") : null;
    if (dist != null) {
      String[][] bands = {{"top_10", "Top 10"}, {"11_20", "11-20"}, {"21_40", "21-40"}, {"rest", "Everyone else"}};
      int[] colors = {0xFFF2554A, 0xFFBDBDBD, 0xFF7E41DD, Ui.GREEN};
      LinearLayout bar = new LinearLayout(a);
      LinearLayout legend = a.column();
      for (int i = 0; i < 4; i++) {
        double pct = parse(dist.optString(bands[i][0]));
        if (i == 0) top10 = pct;
        if (Double.isNaN(pct) || pct <= 0) continue;
        View seg = new View(a);
        seg.setBackgroundColor(colors[i]);
        // Each band's percentage becomes its layout weight, so values of 45, 20, 15 and 20 split
        // the bar in those proportions. Bands that are missing or zero get neither a segment nor a
        // legend row.
        bar.addView(seg, new LinearLayout.LayoutParams(0, a.dp(10), (float) pct));

        LinearLayout l = new LinearLayout(a);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(0, a.dp(5), 0, 0);
        View sw = new View(a);
        sw.setBackground(Ui.box(a, colors[i], colors[i], 999));
        l.addView(sw, new LinearLayout.LayoutParams(a.dp(8), a.dp(8)));
        l.addView(Ui.text(a, "  " + bands[i][1], 13, Ui.TEXT, false), new LinearLayout.LayoutParams(0, -2, 1f));
        l.addView(Ui.medium(a, String.format(Locale.US, "%.1f%%", pct), 13, 0xFFB8B8B8));
        legend.addView(l);
      }
      // Clipping to the rounded background's outline keeps the coloured segments inside its
      // corners.
      bar.setClipToOutline(true);
      bar.setBackground(Ui.box(a, 0xFF141414, 0, 6));
      body.addView(bar, new LinearLayout.LayoutParams(-1, a.dp(10)));
      body.addView(legend);
    }

    // The creator, the organic score, and the warnings, from Jupiter.
    if (search != null) {
      JSONObject audit = search.optJSONObject("audit");
      double devBal = Rug.share(audit, "devBalancePercentage");
      int devMints = audit != null ? audit.optInt("devMints", 0) : 0;
      String dev = search.isNull("dev") ? "" : search.optString("dev", "");
      if (Double.isNaN(top10)) top10 = Rug.share(audit, "topHoldersPercentage");

      if (!dev.isEmpty()) {
        // The line reads, for example, "Creator abcd…wxyz still holds 12.34% · has launched 3
        // coins". A zero balance gives "holds none of it" and a balance below 0.01 gives "under
        // 0.01%". A NaN balance drops that part, and zero launches drop the last part.
        TextView devLine = Ui.text(a,
            "Creator " + dev.substring(0, 4) + "…" + dev.substring(dev.length() - 4)
                + (Double.isNaN(devBal) ? ""
                    : (devBal <= 0 ? " holds " : " still holds ")
                        + (devBal <= 0 ? "none of it" : devBal < 0.01 ? "under 0.01%"
                                : String.format(Locale.US, "%.2f%%", devBal)))
                + (devMints > 0 ? " · has launched " + String.format(Locale.US, "%,d", devMints)
                        + (devMints == 1 ? " coin" : " coins") : ""),
            13, Ui.TEXT, false);
        devLine.setSingleLine(false);
        Picks.creatorTag(devLine);
        devLine.setPadding(0, a.dp(10), 0, 0);
        body.addView(devLine);
      }

      // Scores under 20 turn the line red and add the bot remark; a missing score leaves the line
      // out.
      double organic = search.optDouble("organicScore", Double.NaN);
      if (!Double.isNaN(organic)) {
        TextView organicLine = Ui.text(a,
            String.format(Locale.US, "Organic trading score %.0f / 100", organic)
                + (organic < 20 ? ": most of its trading looks like bots." : "."),
            13, organic < 20 ? 0xFFF2554A : Ui.DIM, false);
        organicLine.setSingleLine(false);
        organicLine.setPadding(0, a.dp(6), 0, 0);
        body.addView(organicLine);
      }

      // Warnings gather in one red box when the creator holds over 5%, the top ten hold over 50%,
      // or the creator has 20 or more launches. Each sentence ends in a space, and trim drops the
      // last one.
      StringBuilder warn = new StringBuilder();
      if (!Double.isNaN(devBal) && devBal > 5)
        warn.append("The creator still holds ").append(String.format(Locale.US, "%.0f%%", devBal)).append(" and could sell it at once. ");
      if (!Double.isNaN(top10) && top10 > 50)
        warn.append("The top 10 wallets hold over half the coin. ");
      if (devMints >= 20)
        warn.append("This creator has launched ").append(String.format(Locale.US, "%,d", devMints))
            .append(" coins; many launchers drop coins and move on. ");
      if (warn.length() > 0) {
        TextView w = Ui.text(a, warn.toString().trim(), 13, 0xFFF2554A, false);
        w.setSingleLine(false);
        w.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8));
        w.setBackground(Ui.box(a, 0x14F2554A, Ui.alpha(0xFFF2554A, 0.4f), 10));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1, -2);
        wp.topMargin = a.dp(10);
        body.addView(w, wp);
      }
      // Gets the body and the search entry last, so whatever it adds lands below the warnings.
      Extras.yourCoin(a, body, c, search);
    } else {
      TextView t = Ui.text(a, "Jupiter didn't answer, so the creator couldn't be checked.", 12.5f, Ui.DIM, false);
      t.setPadding(0, a.dp(8), 0, 0);
      body.addView(t);
    }
  }

  /** The coin's own words (description, links) under the market card.
   * Hidden entirely when there is nothing to show. */
  public static void paintAbout(MainActivity a, LinearLayout box, JSONObject attrs) {
    // Rebuilt from scratch each time; a null attributes object, as after a failed lookup, hides
    // the box.
    box.removeAllViews();
    if (attrs == null) { box.setVisibility(View.GONE); return; }

    // Links the coin lists for itself, at most three websites.
    ArrayList<String[]> links = new ArrayList<>();
    JSONArray sites = attrs.optJSONArray("websites");
    // Only the first three entries are read, and only those starting with http are kept. Labels
    // follow the entry's position, so if the first entry is dropped the list starts at "Website
    // 2".
    if (sites != null) for (int i = 0; i < sites.length() && i < 3; i++) {
      String u = sites.optString(i, "");
      if (u.startsWith("http")) links.add(new String[] {i == 0 ? "Website" : "Website " + (i + 1), u});
    }
    String tw = attrs.optString("twitter_handle", "");
    // A literal "null" string is treated as absent, and any @ is stripped before the handle is
    // joined to the profile address.
    if (!tw.isEmpty() && !"null".equals(tw)) links.add(new String[] {"X", "https://x.com/" + tw.replace("@", "")});
    String tg = attrs.optString("telegram_handle", "");
    if (!tg.isEmpty() && !"null".equals(tg)) links.add(new String[] {"Telegram", "https://t.me/" + tg.replace("@", "")});
    String dc = attrs.optString("discord_url", "");
    if (dc.startsWith("http")) links.add(new String[] {"Discord", dc});

    String rawDesc = attrs.optString("description", "");
    // Tags are removed with a simple pattern, so "<b>Hi</b> there" becomes "Hi there".
    String desc = ("null".equals(rawDesc) ? "" : rawDesc).replaceAll("<[^>]+>", "").trim();

    // With neither links nor text, the box is hidden instead of showing a bare heading.
    if (links.isEmpty() && desc.isEmpty()) { box.setVisibility(View.GONE); return; }
    box.setVisibility(View.VISIBLE);
    box.addView(Ui.text(a, "About", 14, Ui.TEXT, false));

    if (!desc.isEmpty()) {
      // Text over 220 characters is cut there and given a "more" marker, and a tap swaps in the
      // full text.
      boolean long_ = desc.length() > 220;
      TextView t = Ui.text(a,
          long_ ? desc.substring(0, 220).trim() + "…  more" : desc, 13, Ui.DIM, false);
      t.setSingleLine(false);
      t.setLineSpacing(a.dp(2), 1f);
      t.setPadding(0, a.dp(8), 0, 0);
      if (long_) {
        t.setOnClickListener(v -> showFullText(t, desc, v));
      }
      box.addView(t);
    }

    if (!links.isEmpty()) {
      LinearLayout chips = new LinearLayout(a);
      chips.setPadding(0, a.dp(10), 0, 0);
      for (String[] l : links) {
        TextView chip = Ui.medium(a, l[0], 13, Ui.TEXT);
        chip.setPadding(a.dp(12), a.dp(7), a.dp(12), a.dp(7));
        chip.setBackground(Ui.lit(a, 0xFF2B2B2B, 999));
        // Each chip captures its own label and address pair.
        chip.setOnClickListener(new ClickDispatch(a, l, 0));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.rightMargin = a.dp(6);
        chips.addView(chip, cp);
      }
      HorizontalScrollView scroll = new HorizontalScrollView(a);
      scroll.setHorizontalScrollBarEnabled(false);
      scroll.addView(chips);
      box.addView(scroll);
    }
    TextView foot = Ui.text(a, "Links are the coin's own. Anyone can write them; check before you trust one.", 11.5f, Ui.DIM, false);
    foot.setSingleLine(false);
    foot.setPadding(0, a.dp(8), 0, 0);
    box.addView(foot);
  }

  private static void trackFromHolder(MainActivity a, String addr, TextView btn, View v) {
      if (Tracked.has(a, addr)) {
        Picks.Note.make(a, "You're already tracking that wallet.", 0).show();
        return;
      }
      String err = Tracked.add(a, addr, "", null);
      if (err == null) {
        btn.setText("Tracking");
        Picks.Note.make(a, "Tracking it. See More, Tracked wallets.", 0).show();
      } else Picks.Note.make(a, err, 0).show();
  }

  private static void openFromHolder(MainActivity a, String addr, View v) {
        Xray.open(a, addr);
  }

  /**
   * Replaces the shortened description with the whole text; the listener stays attached, so later
   * taps set the same text again.
   */
  static void showFullText(TextView t, String full, View v) {
      t.setText(full);
  }

  /**
   * Opens the address in whatever app handles it; any failure, such as no app being able to view
   * it, is ignored.
   */
  static void onRowClick(MainActivity a, String[] l, View v) {
      try { a.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse(l[1]))); } catch (Exception e) { /* nothing */ }
  }

  /**
   * A result marked not applicable hides the line, and a failed check says so in dim text, naming
   * the reason when one is given. Otherwise the share bought at launch picks the tone: 70% or more
   * is red, 40% or more takes the warning colour, and anything lower is normal text.
   */
  static void showInsiders(TextView btn, Insiders.Result r) {
      if (r.na) { btn.setVisibility(View.GONE); return; }
      if (!r.ok) {
        btn.setText("Insiders at launch: couldn't check (" + (r.why != null ? r.why : "the nodes didn't answer") + "). That is not a pass.");
        btn.setTextColor(Ui.DIM);
        return;
      }
      // An insider count of 3 reads "The creator and 2 wallets tied to them"; a count of one or
      // fewer names only the creator.
      String who = r.insiders <= 1 ? "The creator"
          : "The creator and " + (r.insiders - 1) + (r.insiders == 2 ? " wallet" : " wallets") + " tied to them";
      String pct = String.format(Locale.US, "%.0f%%", r.pct);
      if (r.pct >= 70) {
        btn.setText(who + " bought " + pct + " of the coin at launch. In Raldaria's study, coins like this rugged about twice as often.");
        btn.setTextColor(Ui.RED);
      } else if (r.pct >= 40) {
        btn.setText(who + " bought " + pct + " of the coin at launch. That much in one set of hands can move the price on its own.");
        btn.setTextColor(0xFFF2554A);
      } else {
        btn.setText("Insiders bought " + pct + " of the coin at launch.");
        btn.setTextColor(Ui.TEXT);
      }
  }
}
