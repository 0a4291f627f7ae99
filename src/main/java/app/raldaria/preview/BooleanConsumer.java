/*
 * Forwards each accepted Boolean to the Owned run-after handler.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

public final class BooleanConsumer implements Consumer {
   @Override
   public final void accept(Object value) {
      Owned.runAfter((Boolean)value);
   }
}
