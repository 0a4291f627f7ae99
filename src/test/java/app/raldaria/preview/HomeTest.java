/*
 * Smoke test of the home board: a single canned raydium pool on the trending route must show on
 * home's first list. Switching tabs afterwards must drop home's rows from the row-refresh
 * registry.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-10: the home area. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private TestNet net;

    /**
     * Builds one pool with its base token listed under included, linked by a matching id.
     */
    static String pools(String symbol, String mint, String pool) {
        return "{\"data\":[{\"id\":\"solana_" + pool + "\",\"attributes\":{\"address\":\"" + pool + "\",\"name\":\"" + symbol
                + " / SOL\",\"base_token_price_usd\":\"0.0021\",\"market_cap_usd\":\"2100000\",\"reserve_in_usd\":\"90000\","
                + "\"price_change_percentage\":{\"h24\":\"35\"},\"volume_usd\":{\"h24\":\"500000\"}},"
                + "\"relationships\":{\"base_token\":{\"data\":{\"id\":\"solana_" + mint + "\"}},\"dex\":{\"data\":{\"id\":\"raydium\"}}}}],"
                + "\"included\":[{\"id\":\"solana_" + mint + "\",\"attributes\":{\"address\":\"" + mint + "\",\"symbol\":\"" + symbol
                + "\",\"name\":\"" + symbol + " coin\"}}]}";
    }

    @Before public void up() throws Exception { net = new TestNet(); }
    @After public void down() throws Exception { net.close(); }

    @Test public void trendingBoardShowsTheFeedsCoins() {
        // Registered before open(), since the activity asks for the trending board as it starts.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/trending_pools", pools("MOONCAT", "MintMoon1", "PoolMoon1"));
        MainActivity a = TestNet.open();
        // homeLists fills in only once home is built, so the check for rows comes before get(0).
        TestNet.until(() -> !a.homeLists.isEmpty() && TestNet.shows(a.homeLists.get(0), "MOONCAT"));
        assertTrue(net.requests("/api.geckoterminal.com/api/v2/networks/solana/trending_pools").size() > 0);
        // another tab takes home off: the row tick lets go of home's rows
        android.view.View home = a.homeLists.get(0);
        a.show("ranks");
        // rowRefs keys are views; none may share home's root view once another tab is shown.
        TestNet.until(() -> a.rowRefs.keySet().stream().noneMatch(r -> r.getRootView() == home.getRootView()));
    }
}
