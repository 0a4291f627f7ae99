/*
 * Runs a fixed GeckoTerminal-style JSON:API answer through Coin.parse and checks the board rows
 * that come out. It checks which pools are kept, how each base token is joined in from the
 * included list, how HTML entities are decoded, and how market cap, price and the moved flag are
 * derived.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the market feed's pool list becomes the coin rows of the home board. */
@RunWith(RobolectricTestRunner.class)
public class CoinTest {
    /**
     * Three pools: P1 is complete and links its base token to the included entry Mpump on
     * pump-fun; P2 has no relationships and only an fdv figure; P3's name leaves nothing before
     * the slash.
     */
    private static final String POOLS = "{\"data\":["
            + "{\"id\":\"solana_P1\",\"attributes\":{\"address\":\"P1\",\"name\":\"CAT / SOL\","
            + "\"base_token_price_usd\":\"0.00002\",\"market_cap_usd\":\"50000\",\"reserve_in_usd\":\"0.5\","
            + "\"price_change_percentage\":{\"h24\":\"12.5\",\"m5\":\"-1\"},\"volume_usd\":{\"h24\":\"900\"},"
            + "\"transactions\":{\"h24\":{\"buys\":7,\"sells\":3}},\"pool_created_at\":\"2026-01-02T03:04:05Z\"},"
            + "\"relationships\":{\"base_token\":{\"data\":{\"id\":\"solana_Mpump\"}},\"dex\":{\"data\":{\"id\":\"pump-fun\"}}}},"
            + "{\"id\":\"solana_P2\",\"attributes\":{\"address\":\"P2\",\"name\":\"DOG &amp; CO / SOL\",\"fdv_usd\":\"1000\"}},"
            + "{\"id\":\"solana_P3\",\"attributes\":{\"address\":\"P3\",\"name\":\" / SOL\"}}],"
            + "\"included\":[{\"id\":\"solana_Mpump\",\"attributes\":{\"address\":\"Mpump\",\"symbol\":\"CAT\","
            + "\"name\":\"Cat &#39;n Co\",\"image_url\":\"missing.png\"}}]}";

    @Test public void poolListBecomesBoardRows() throws Exception {
        List<Coin> rows = Coin.parse(POOLS);
        assertEquals(2, rows.size()); // a pool without a symbol is dropped
        Coin cat = rows.get(0);
        assertEquals("CAT", cat.symbol);
        assertEquals("Cat 'n Co", cat.name);
        assertEquals("Mpump", cat.mint);
        assertEquals("P1", cat.pool);
        // The included image_url is not carried over, so the image is empty.
        assertEquals("", cat.image);
        // Price 0.00002 × 1e9 = 20,000 is below the stated 50,000 cap, so the smaller figure is
        // kept.
        assertEquals(20000, cat.mcap, 1e-6); // capped at price x 1e9 for a pump mint
        assertEquals(12.5, cat.change, 1e-9);
        assertEquals(7, cat.buys);
        assertTrue(cat.moved); // pump-fun pool with under 1 USD left
        assertEquals(1767323045000L, cat.createdAt);
        Coin dog = rows.get(1);
        assertEquals("DOG & CO", dog.symbol); // from the pool name, entities decoded
        // P2 states no market cap, so its fdv of 1000 stands in, and with no price field the price
        // stays NaN.
        assertEquals(1000, dog.mcap, 1e-9);
        assertTrue(Double.isNaN(dog.price));
    }
}
