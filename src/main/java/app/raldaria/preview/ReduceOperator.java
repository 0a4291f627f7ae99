package app.raldaria.preview;

import java.util.function.BiFunction;

/**
 * A BiFunction that adds two boxed numbers: kind 0 adds Doubles, and any other kind adds Integers.
 */
public final class ReduceOperator implements BiFunction {
 public final int kind;
 public ReduceOperator(int kind) {
  this.kind = kind;
 }
 @Override public final Object apply(Object a, Object b) {
  switch (kind) {
   case 0: {
    Double tot = (Double) a;
    Double mt = (Double) b;
    // A null argument fails with NullPointerException when it is unboxed.
    return Double.sum(tot, mt);
   }
   default: {
    Integer before = (Integer) a;
    Integer cur = (Integer) b;
    // Integer addition wraps on overflow: Integer.MAX_VALUE plus 1 returns Integer.MIN_VALUE.
    return Integer.sum(before, cur);
   }
  }
 }
}
