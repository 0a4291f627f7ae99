/*
 * Defers MainActivity.loadCoinValue for one coin, calling it afresh on every get() with no
 * caching.
 */
package app.raldaria.preview;

import java.util.function.Supplier;

public final class CoinSupplier implements Supplier {
 public final Coin coin;
 public CoinSupplier(Coin coin) {
  this.coin = coin;
 }
 @Override public final Object get() {
  return MainActivity.loadCoinValue(coin);
 }
}
