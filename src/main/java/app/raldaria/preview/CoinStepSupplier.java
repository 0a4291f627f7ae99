package app.raldaria.preview;

import java.util.function.Supplier;

/**
 * Defers MainActivity.loadCoinStep, passing it both the coin and a CoinSupplier. get() never
 * invokes the supplier itself, so whether and when it runs is up to loadCoinStep.
 */
public final class CoinStepSupplier implements Supplier {
 public final Coin coin;
 public final CoinSupplier supplier;
 public CoinStepSupplier(Coin coin, CoinSupplier supplier) {
  this.coin = coin;
  this.supplier = supplier;
 }
 @Override public final Object get() {
  return MainActivity.loadCoinStep(coin, supplier);
 }
}
