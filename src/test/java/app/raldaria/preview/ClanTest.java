/*
 * Tests the clan screens against canned REST answers: finding and joining a clan, member roles,
 * the clan watchlist, the clan leaderboard, editing the clan's look, and sharing live holdings.
 * Each test routes the REST calls it needs through `TestNet`, signs in with the `SocialTest`
 * helpers, opens a clan screen and checks both the text shown and the JSON bodies the app sent,
 * read back through `sent`. Routes can be swapped partway through a test, so one flow can meet a
 * refusal and then a success.
 */
package app.raldaria.preview;

import static app.raldaria.preview.SocialTest.ME;
import static app.raldaria.preview.SocialTest.REST;
import static app.raldaria.preview.SocialTest.find;
import static app.raldaria.preview.SocialTest.signIn;
import static app.raldaria.preview.SocialTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 64-68: clans (page, join, roles), the clan watchlist, the clan leaderboard, the clan's look, shared holdings. */
@RunWith(RobolectricTestRunner.class)
public class ClanTest {
    private TestNet net;

    /**
     * A fresh `TestNet` per test; `down` signs out, since sessions are static.
     */
    @Before public void up() throws Exception { net = new TestNet(); }
    @After public void down() throws Exception {
        Supa.signOut();
        net.close();
    }

    /**
     * Body of the i-th recorded request whose path starts with REST plus `path`, counted from 0.
     */
    private String sent(String path, int i) { return net.requests(REST + path).get(i).getBody().readUtf8(); }

    /**
     * A one-row clan answer: the handle is the lowercased name, and the role field appears only
     * when `role` isn't null.
     */
    static String clan(String id, String name, String role) {
        return "[{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"handle\":\"" + name.toLowerCase() + "\",\"members\":3,\"bio\":\"Pack hunters\""
                + (role == null ? "" : ",\"role\":\"" + role + "\"") + "}]";
    }

    @Test public void clansListOpensAClanToJoinAndInviteOnlyIsRefused() throws Exception {
        // clan_mine answers empty, so the user has no clan yet; clan_join first answers 403 to
        // test the refusal.
        net.on(REST + "rpc/clan_mine", "[]").on(REST + "rpc/clan_search", clan("c1", "Wolves", null))
           .on(REST + "rpc/clan_page", clan("c1", "Wolves", null)).on(REST + "rpc", "[]").on(REST + "notifications", "[]")
           .on(REST + "rpc/clan_join", 403, "{}");
        MainActivity a = TestNet.open();
        signIn();
        a.openClan();
        TestNet.until(() -> TestNet.shows(a.root, "@wolves · 3 members"));
        String invites = java.net.URLDecoder.decode(net.requests(REST + "notifications?kind=eq.clan_invite").get(0).getPath(), "UTF-8");
        // The invite query must include read invites with an invite payload, which means it must
        // not filter on read_at.
        assertTrue(invites, invites.contains("&data->>invite=not.is.null&") && !invites.contains("read_at=is.null"));   // read but unanswered still show
        tap(a.root, "Wolves");
        TestNet.until(() -> find(a.root, "Join Wolves") != null);
        assertTrue(TestNet.shows(a.root, "Pack hunters"));
        tap(a.root, "Join Wolves");
        // A 403 from join is expected to show the invite-only message.
        TestNet.until(() -> TestNet.shows(a.root, "This clan is invite only."));
        // Re-routes join to success and the page to a member role, so the same button now joins.
        net.on(REST + "rpc/clan_join", "[{\"id\":\"c1\",\"name\":\"Wolves\"}]").on(REST + "rpc/clan_page", clan("c1", "Wolves", "member"));
        tap(a.root, "Join Wolves");
        TestNet.until(() -> TestNet.shows(a.root, "Welcome to Wolves.") && find(a.root, "Leave") != null);
        assertEquals("c1", new JSONObject(sent("rpc/clan_join", 0)).getString("p_clan"));
        // As a plain member, no Look button is expected.
        assertFalse(TestNet.shows(a.root, "Look"));   // only the owner edits the clan's look
    }

    @Test public void ownerChangesRolesAndARefusalKeepsTheRole() throws Exception {
        // The signed-in user owns c2; the member list has a member, the user as owner, and an
        // admin.
        net.on(REST + "rpc/clan_mine", "[{\"id\":\"c2\"}]").on(REST + "rpc/clan_page", clan("c2", "Bears", "owner")).on(REST + "rpc", "[]")
           .on(REST + "notifications", "[]").on(REST + "rpc/clan_set_role", "[]")
           .on(REST + "rpc/clan_members", "[{\"user_id\":\"u-a\",\"handle\":\"ally\",\"role\":\"member\"},{\"user_id\":\"" + ME + "\",\"handle\":\"mehandle\",\"role\":\"owner\"},"
                + "{\"user_id\":\"u-b\",\"handle\":\"boss\",\"role\":\"admin\"}]");
        MainActivity a = TestNet.open();
        signIn();
        a.openClan();
        TestNet.until(() -> find(a.root, "Members") != null && find(a.root, "Look") != null);
        tap(a.root, "Members");
        TestNet.until(() -> TestNet.shows(a.root, "@ally"));
        TextView allyRole = find(a.root, "member");
        // Tapping the member's role is expected to change it to admin once the server accepts.
        allyRole.performClick();
        TestNet.until(() -> "admin".equals(allyRole.getText().toString()));
        JSONObject q = new JSONObject(sent("rpc/clan_set_role", 0));
        assertEquals("ally", q.getString("p_handle"));
        assertEquals("admin", q.getString("p_role"));
        // A 403 with a message; the app is expected to show the server's text.
        net.on(REST + "rpc/clan_set_role", 403, "{\"message\":\"An admin can't be demoted while they run a post.\"}");
        allyRole.performClick();
        TestNet.until(() -> TestNet.shows(a.root, "An admin can't be demoted while they run a post."));
        // After a refusal the label must keep its last accepted role.
        assertEquals("admin", allyRole.getText().toString());
        // The owner's role label has no click listener, so it can't be changed from here.
        assertFalse(find(a.root, "owner").hasOnClickListeners());
    }

    @Test public void aPlainMemberCannotChangeRoles() throws Exception {
        // Rows without a role field are expected to show as "member".
        net.on(REST + "rpc/clan_mine", "[{\"id\":\"c6\"}]").on(REST + "rpc/clan_page", clan("c6", "Owls", "member")).on(REST + "rpc", "[]")
           .on(REST + "notifications", "[]")
           .on(REST + "rpc/clan_members", "[{\"user_id\":\"u-o\",\"handle\":\"ownr\",\"role\":\"owner\"},{\"user_id\":\"" + ME + "\",\"handle\":\"mehandle\"},"
                + "{\"user_id\":\"u-c\",\"handle\":\"mate\"}]");
        MainActivity a = TestNet.open();
        signIn();
        a.openClan();
        TestNet.until(() -> find(a.root, "Members") != null);
        tap(a.root, "Members");
        TestNet.until(() -> TestNet.shows(a.root, "@mate"));
        // Looks in @mate's row only, so another row's "member" label isn't picked up.
        TextView mateRole = find((android.view.View) find(a.root, "@mate").getParent(), "member");
        assertFalse(mateRole.hasOnClickListeners());
        // The member row three levels up must not offer long-press actions either.
        assertFalse(((android.view.View) mateRole.getParent().getParent().getParent()).isLongClickable());
    }

    @Test public void addACoinToTheClanWatchlistAndADuplicate() throws Exception {
        // 201 Created stands in for a saved row.
        net.on(REST + "rpc/clan_mine", "[{\"id\":\"c3\",\"name\":\"Bulls\"}]").on(REST + "clan_watch", 201, "");
        MainActivity a = TestNet.open();
        signIn();
        Coin c = new Coin();
        c.mint = "MintBull"; c.symbol = "BULL";
        AppFeel.addToClan(a, c);
        TestNet.until(() -> find(a.root, "Add to the list") != null);
        assertTrue(TestNet.shows(a.root, "Add BULL to Bulls's list"));
        tap(a.root, "Add to the list");
        TestNet.until(() -> TestNet.shows(a.root, "Added to Bulls's watchlist."));
        // The body is a JSON array holding one row for clan c3 and mint MintBull, with a null
        // note.
        JSONObject row = new JSONArray(sent("clan_watch", 0)).getJSONObject(0);
        assertEquals("c3", row.getString("clan_id"));
        assertEquals("MintBull", row.getString("mint"));
        assertTrue(row.isNull("note"));
        // A 409 conflict is expected to become the "already on your list" message.
        net.on(REST + "clan_watch", 409, "{\"message\":\"conflict\"}");
        AppFeel.addToClan(a, c);
        TestNet.until(() -> find(a.root, "Add to the list") != null);
        tap(a.root, "Add to the list");
        TestNet.until(() -> TestNet.shows(a.root, "That coin is already on your clan's list."));
    }

    @Test public void clanLeaderboardRanksClans() throws Exception {
        // One clan whose members, traders and trades make up the summary line checked below.
        net.on(REST + "rpc/clan_leaderboard", "[{\"id\":\"c4\",\"name\":\"Apes\",\"members\":5,\"traders\":3,\"trades\":9,\"pct_return\":12,\"net_pnl\":900}]")
           .on(REST + "rpc", "[]");
        MainActivity a = TestNet.open();
        signIn();
        ClanBoard.open(a);
        TestNet.until(() -> TestNet.shows(a.root, "Apes"));
        assertTrue(TestNet.shows(a.root, "5 members · 3 trading · 9 trades"));
        JSONObject q = new JSONObject(sent("rpc/clan_leaderboard", 0));
        // The leaderboard is expected to ask for a 30-day window.
        assertEquals(30, q.getInt("days"));
    }

    @Test public void ownerSavesTheClansLookAndOthersAreRefused() throws Exception {
        net.on(REST + "rpc/clan_mine", "[{\"id\":\"c7\"}]").on(REST + "rpc/clan_page", clan("c7", "Lions", "owner")).on(REST + "rpc", "[]")
           .on(REST + "notifications", "[]").on(REST + "rpc/clan_brand", "[]");
        MainActivity a = TestNet.open();
        signIn();
        a.openClan();
        TestNet.until(() -> find(a.root, "Look") != null);
        tap(a.root, "Look");
        TestNet.until(() -> find(a.root, "Clan face") != null);
        // The input field is searched for on the top screen of the stack only.
        EditText x = (EditText) SocialTest.field(a.stack.get(a.stack.size() - 1));
        x.setText(" @lionsx ");
        tap(a.root, "Save");
        TestNet.until(() -> TestNet.shows(a.root, "Saved."));
        JSONObject q = new JSONObject(sent("rpc/clan_brand", 0));
        assertEquals("c7", q.getString("p_clan"));
        // " @lionsx " is expected to be sent as "lionsx", with the spaces and the leading @
        // removed.
        assertEquals("lionsx", q.getString("p_x"));
        // The bio is kept from the clan page, because it wasn't edited.
        assertEquals("Pack hunters", q.getString("p_bio"));
        assertTrue(q.isNull("p_avatar"));
        net.on(REST + "rpc/clan_brand", 403, "{}");
        // Opens the look sheet again directly, now against a 403 route.
        Owned.sheet(a, "c7", null, () -> {});
        tap(a.root, "Save");
        TestNet.until(() -> TestNet.shows(a.root, "Only the clan's owner can change that."));
    }

    @Test public void liveHoldingsAreSharedWithTheClan() throws Exception {
        // Wallet sign-in answers with wallet HomeW, the profile allows sharing with the clan, and
        // the user is in clan c5.
        net.on("/wallet.example/v1/auth/email/verify", "{\"token\":\"wt\",\"wallet\":{\"id\":\"w1\",\"address\":\"HomeW\"}}")
           .on(REST + "profiles", "[{\"share_clan\":true,\"share_holdings_follows\":false}]").on(REST + "rpc/clan_mine", "[{\"id\":\"c5\"}]")
           .on("/lite-api.jup.ag/ultra/v1/balances/HomeW", "{\"SOL\":{\"uiAmount\":1},\"MintH\":{\"uiAmount\":10},\"MintDust\":{\"uiAmount\":1}}")
           .on("/datapi.jup.ag/v1/assets/search", "[{\"id\":\"MintH\",\"symbol\":\"HOLD\",\"usdPrice\":2},{\"id\":\"MintDust\",\"symbol\":\"DUST\",\"usdPrice\":0.01}]")
           .on(REST + "holdings", 201, "");
        MainActivity a = TestNet.open();
        signIn();
        boolean[] in = {false};
        Wallet.verifyCode("me@example.com", "123456", (ok, m) -> in[0] = ok);
        try {
            TestNet.until(() -> in[0]);
            a.getSharedPreferences("app", 0).edit().putString("mode", "live").commit();
            Sync.holdings(a);
            TestNet.until(() -> net.requests(REST + "holdings?user_id=").size() == 1);
            JSONArray rows = new JSONArray(net.requests(REST + "holdings?on_conflict=").get(0).getBody().readUtf8());
            // Only HOLD is expected as a row: 10 × $2 = $20; DUST's $0.01 and the unpriced SOL are
            // left out.
            assertEquals(1, rows.length());
            assertEquals(ME, rows.getJSONObject(0).getString("user_id"));
            assertEquals(20, rows.getJSONObject(0).getDouble("usd"), 1e-9);
            // A second request is expected on the user's holdings, filtered to mints other than
            // the one just sent.
            assertEquals(REST + "holdings?user_id=eq." + ME + "&mint=not.in.(MintH)", net.requests(REST + "holdings?user_id=").get(0).getPath());
        } finally { Wallet.signOut(); }
    }
}
