/*
 * Works out which achievement badges the trader has earned and draws them as a two-column card
 * grid. facts() makes one chronological pass over the book's trades for either the live or the
 * non-live section, and defs() turns those facts into fixed badge rows. paint() adds a badge based
 * on the weekly challenge, counts the earned badges, shows the current streak and lays the cards
 * out with earned ones first. paint() rebuilds the box from scratch on every call, so it can be
 * called again whenever the book changes.
 */
package app.raldaria.preview;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class Badges {
    private Badges() {
    }

    /**
     * Everything the badges check.  Built in a single pass over the
     * closed trades - every stat a badge watches, in one struct.
     */
    public static final class Facts {
        int n;//Trades fully closed.
        int runW;//Wins in a row right now.
        int runL;//Losses in a row right now.
        int bestRunW;//Longest win streak ever.
        int bestRunL;//Longest loss streak ever.
        double bestPct;//Best single-trade return, percent.
        double drawdown;//Deepest peak-to-valley giveback, in USD.
        int greenDays;//Days finished in profit.
        int rugs;//Trades lost at -95% or worse.
        boolean tradedAfterRug;//Kept trading after such a loss.
        boolean recovered;//Climbed back to a new high after a drawdown of $20k or more.
        long longestHoldWin;//Longest winning hold, ms.
        /**
         * Zero stands for no timed win yet, and the Quick Draw check relies on that.
         */
        long fastestWin;//Quickest winning round trip, ms.
    }

    /**
     * Walk one section's trades once, collecting everything.  The list is
     * reversed into chronological order - the drawdown and comeback checks
     * need the timeline.
     */
    public static Facts facts(Book book, boolean live) {
        Facts facts = new Facts();
        // Copies the list before reversing it, so the book's own order is left as it is.
        ArrayList<Book.Trade> timeline = new ArrayList<>(book.trades);
        Collections.reverse(timeline);
        // Keeps the latest buy time per pool. A second buy on the same pool overwrites the first,
        // so a hold is measured from the most recent buy before the sell.
        HashMap<String, Long> openedAt = new HashMap<>();
        // Sums P&L per calendar day under the key year*1000 + day of year, in the device's default
        // time zone. Day of year never exceeds 366, so day 45 of year Y gives Y*1000+45 and no two
        // days share a key.
        HashMap<Integer, Double> dayPnl = new HashMap<>();
        Calendar day = Calendar.getInstance();
        double equity = 0;
        double peak = 0;
        double maxDrawdown = 0;
        boolean inDrawdown = false;
        boolean rugged = false;
        for (Book.Trade trade : timeline) {
            // Sides starting with "live-" belong to the live section and all others to the
            // non-live one; only the section asked for is counted.
            if (trade.side.startsWith("live-") != live) {
                continue;
            }
            // A buy only records its time, and every other side is treated as a close.
            if (trade.side.endsWith("buy")) {
                openedAt.put(trade.pool, trade.at);
                continue;
            }
            facts.n++;
            // rugged is set by an earlier close, so the rug trade itself never counts as trading
            // after a rug.
            if (rugged) {
                facts.tradedAfterRug = true;
            }
            // The stake is worked back from proceeds minus profit: usd 150 with pnl 50 gives cost
            // 100 and pct 50. A cost of zero or less yields 0 instead of dividing.
            double cost = trade.usd - trade.pnl;
            double pct = cost > 0 ? trade.pnl / cost * 100 : 0;
            // Anything within half a cent either way is breakeven, which leaves both streak
            // counters as they were.
            boolean win = trade.pnl > 0.005;
            boolean loss = trade.pnl < -0.005;
            if (win) {
                facts.runW++;
                facts.runL = 0;
            } else if (loss) {
                facts.runL++;
                facts.runW = 0;
            }
            facts.bestRunW = Math.max(facts.bestRunW, facts.runW);
            facts.bestRunL = Math.max(facts.bestRunL, facts.runL);
            // bestPct starts at 0, so a book of only losses reports 0 rather than a negative best.
            facts.bestPct = Math.max(facts.bestPct, pct);
            // For example, usd 4 with pnl -96 gives cost 100 and -96%, which counts as a rug.
            if (pct <= -95) {
                facts.rugs++;
                rugged = true;
            }
            Long openTime = openedAt.get(trade.pool);
            // A sell with no recorded buy for its pool gets no hold time.
            if (win && openTime != null) {
                long hold = trade.at - openTime;
                facts.longestHoldWin = Math.max(facts.longestHoldWin, hold);
                // Because zero means unset, the first timed win always fills this field.
                if (facts.fastestWin == 0 || hold < facts.fastestWin) {
                    facts.fastestWin = hold;
                }
            }
            day.setTimeInMillis(trade.at);
            int key = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR);
            dayPnl.merge(key, trade.pnl, Double::sum);
            // Equity and peak both start at zero, so losses before any profit already count as
            // drawdown from zero.
            equity += trade.pnl;
            if (equity > peak) {
                // inDrawdown is never cleared, so any new high after one hole of 20,000 or more
                // counts. For example, a peak of 30,000 that falls to 8,000 (a hole of 22,000) and
                // later reaches 30,001 sets recovered.
                if (inDrawdown) {
                    facts.recovered = true;
                }
                peak = equity;
            }
            double hole = peak - equity;
            maxDrawdown = Math.max(maxDrawdown, hole);
            //A drawdown of $20k or more arms the comeback badge.
            if (hole >= 20_000) {
                inDrawdown = true;
            }
        }
        facts.drawdown = maxDrawdown;
        for (double sum : dayPnl.values()) {
            if (sum > 0.005) {
                facts.greenDays++;
            }
        }
        return facts;
    }

    /**
     * Every badge, checked off against facts: name, icon, tone, earned, the
     * note shown when earned and the hint shown when locked.
     */
    public static List<Object[]> defs(Facts f) {
        // Each entry is {name, icon, tone, earned, note, hint}. paint() reads these by index 0 to
        // 5, so the order inside every array must stay the same.
        ArrayList<Object[]> list = new ArrayList<>();
        list.add(new Object[]{"First Blood", "◆", "neutral", f.n >= 1,
                "Every book starts here.", "Close your first trade"});
        list.add(new Object[]{"Century", "◆◆", "neutral", f.n >= 100,
                new StringBuilder().append(f.n).append(" closed so far.").toString(), "Close 100 trades"});
        list.add(new Object[]{"Five Hundred", "◆◆◆", "neutral", f.n >= 500,
                new StringBuilder().append(f.n).append(" closed so far.").toString(), "Close 500 trades"});
        list.add(new Object[]{"Hot Hand", "▲", "good", f.bestRunW >= 3,
                new StringBuilder("Best run: ").append(f.bestRunW).append(" wins.").toString(), "Win three in a row"});
        list.add(new Object[]{"On Fire", "▲▲", "good", f.bestRunW >= 5,
                new StringBuilder("Best run: ").append(f.bestRunW).append(" wins.").toString(), "Win five in a row"});
        list.add(new Object[]{"Ice Cold", "▼▼", "hard", f.bestRunL >= 5,
                new StringBuilder("Worst run: ").append(f.bestRunL).append(" losses. Everyone gets one.").toString(),
                "Lose five in a row"});
        // 86,400,000 ms is 24 hours. The note rounds to whole hours, so 90,000,000 ms shows as
        // 25h.
        list.add(new Object[]{"Diamond Hands", "◈", "good", f.longestHoldWin >= 86_400_000L,
                "Longest winning hold: " + Math.round(f.longestHoldWin / 3_600_000.0) + "h.",
                "Hold a winner for a full day"});
        // The fastestWin > 0 test excludes books with no timed win, where the field is still zero;
        // 60,000 ms is one minute.
        list.add(new Object[]{"Quick Draw", "»", "good", f.fastestWin > 0 && f.fastestWin <= 60_000L,
                "Fastest win: " + Math.round(f.fastestWin / 1000.0) + "s.", "Take a winner inside a minute"});
        // A 900% gain means the close returned ten times the stake.
        list.add(new Object[]{"Ten Bagger", "★", "good", f.bestPct >= 900,
                new StringBuilder("Best single trade: ").append(Ui.pct(f.bestPct)).append(".").toString(),
                "Close a trade up 900%"});
        // Needs both a rug and at least one close after it.
        list.add(new Object[]{"Rug Survivor", "✕", "hard", f.rugs > 0 && f.tradedAfterRug,
                new StringBuilder().append(f.rugs).append(f.rugs == 1 ? " position" : " positions").append(" went to zero.").toString(),
                "Take a total loss and keep going"});
        list.add(new Object[]{"Comeback", "↺", "good", f.recovered,
                new StringBuilder("Deepest drawdown: ").append(Ui.money(f.drawdown)).append(".").toString(),
                "Climb back to a new high after a 20% drawdown"});
        list.add(new Object[]{"Green Days", "▮", "neutral", f.greenDays >= 20,
                new StringBuilder().append(f.greenDays).append(" green days on the book.").toString(),
                "Finish 20 days in profit"});
        return list;
    }

    public static void paint(MainActivity a, LinearLayout box) {
        // Clears the old views first, so repainting doesn't add a second copy.
        box.removeAllViews();
        Facts facts = facts(a.book, a.live());
        List<Object[]> defs = defs(facts);
        //The podium badge comes from the weekly challenge, not from the trades.
        int podiums = Challenge.podiums(a);
        // Added after defs(), so it is counted and sorted like the others.
        defs.add(new Object[]{"Weekly Podium", "♛", "good", podiums > 0,
                "Top 3 in the weekly challenge " + podiums + (podiums == 1 ? " time." : " times."),
                "Finish top 3 in a weekly challenge"});
        int unlocked = 0;
        for (Object[] def : defs) {
            if ((boolean) def[3]) {
                unlocked++;
            }
        }
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.text(a, "Badges", 17, -4671304, true), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.text(a, unlocked + " of " + defs.size(), 13, Ui.DIM, false));
        box.addView(top);
        // At most one of runW and runL is nonzero, since each win clears runL and each loss clears
        // runW; both are zero before any decided trade.
        if (facts.runW > 0 || facts.runL > 0) {
            StringBuilder streak = new StringBuilder(facts.runW > 0 ? "On a " : "");
            streak.append(facts.runW > 0
                    ? facts.runW + "-win streak"
                    : facts.runL + " losses in a row right now");
            TextView streakText = Ui.medium(a, streak.toString(), 13, facts.runW > 0 ? Ui.GREEN : Ui.RED);
            streakText.setPadding(0, a.dp(6), 0, 0);
            box.addView(streakText);
        }
        LinearLayout grid = a.column();
        grid.setPadding(0, a.dp(8), 0, 0);
        //Earned badges first, locked ones after.
        ArrayList<Object[]> ordered = new ArrayList<>();
        for (Object[] def : defs) {
            if ((boolean) def[3]) {
                ordered.add(def);
            }
        }
        for (Object[] def : defs) {
            if (!(boolean) def[3]) {
                ordered.add(def);
            }
        }
        LinearLayout row = null;
        int count = 0;
        for (Object[] def : ordered) {
            //Two badges per row.
            if (count % 2 == 0) {
                row = new LinearLayout(a);
                grid.addView(row);
            }
            boolean got = (boolean) def[3];
            // Any tone other than good or hard falls back to the plain text colour.
            int tone = "good".equals(def[2]) ? Ui.GREEN : "hard".equals(def[2]) ? Ui.RED : Ui.TEXT;
            LinearLayout card = a.column();
            card.setPadding(a.dp(10), a.dp(9), a.dp(8), a.dp(9));
            card.setBackground(Ui.box(a, got ? 0xFF140D1E : 0xFF0C0C0C,
                    got ? Ui.alpha(tone, 0.55f) : Ui.LINE, 10));
            card.setAlpha(got ? 1f : 0.55f);
            LinearLayout head = new LinearLayout(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(Ui.medium(a, (String) def[1], 13, got ? tone : Ui.DIM));
            head.addView(Ui.medium(a, "  " + def[0] + (got ? "  ✓" : ""), 13.5f,
                    got ? 0xFFB8B8B8 : Ui.TEXT));
            card.addView(head);
            // Earned cards show the note and locked cards show the hint.
            TextView note = Ui.text(a, (String) (got ? def[4] : def[5]), 11.5f, Ui.DIM, false);
            note.setSingleLine(false);
            note.setPadding(0, a.dp(4), 0, 0);
            card.addView(note);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            cardLp.bottomMargin = a.dp(6);
            //The right column gets a gap on its left.
            if (count % 2 == 1) {
                cardLp.leftMargin = a.dp(6);
            }
            row.addView(card, cardLp);
            //Earned badges shine, staggered by position.
            if (got) {
                // The second argument grows by 120 per position, so position 0 gives 300 and
                // position 3 gives 660.
                Picks.shine(card, 300 + count * 120L);
            }
            count++;
        }
        // With an odd count the last row holds one card. An empty weight-1 view fills the other
        // half, so that card keeps half width instead of stretching.
        if (count % 2 == 1 && row != null) {
            row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        }
        box.addView(grid);
    }
}
