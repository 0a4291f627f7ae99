/*
 * Polls USD spot prices for SOL, ETH and BTC every 45 seconds. run() issues one request per pair
 * and tags each PriceCallback with its index. applyPriceResponse parses the amount, stores it in
 * the field for that index and repaints the strips.
 */
package app.raldaria.preview;

import org.json.JSONObject;

class MainActivity$6 implements Runnable {
    final MainActivity activity;

    public MainActivity$6(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override public void run() {
        final String[] PAIRS = {"SOL", "ETH", "BTC"};
                // A fresh one-element counter is made each round and shared by that round's three
                // callbacks, so failures never carry into the next round.
                final int[] misses = {0};
                for (int pi = 0; pi < PAIRS.length; pi++) {
                    Net.getFresh("https://api.coinbase.com/v2/prices/" + PAIRS[pi] + "-USD/spot", new PriceCallback(pi, 3, this, misses));
                }
                Net.MAIN.postDelayed(this, 45_000); // price watch
            
    }

    private void applyPriceResponse(int slot, int[] misses, String body, Exception err) {
                    try {
                        JSONObject o = new JSONObject(body).getJSONObject("data");
                        double usd = Double.parseDouble(o.getString("amount"));
                        // Index 0 is SOL, following the PAIRS order, and only SOL is also copied
                        // to Live.solPx. A null body from a failed request throws during parsing
                        // and counts as a miss.
                        if (slot == 0) { activity.solUsd = usd; Live.solPx = usd; }
                        else if (slot == 1) activity.ethUsd = usd; else activity.btcUsd = usd;
                        activity.paintStrips();
                    } catch (Exception e) {
                        misses[0]++;
                    }
                
    }

    public static void onPriceResponse(MainActivity$6 receiver, int slot, int[] misses, String body, Exception err) {
        receiver.applyPriceResponse(slot, misses, body, err);
    }
}
