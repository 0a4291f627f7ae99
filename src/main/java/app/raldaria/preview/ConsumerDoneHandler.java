/*
 * Passes a network body or error to one of three lookup handlers chosen by kind, along with
 * captured text and a consumer that receives the outcome.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

public final class ConsumerDoneHandler implements Net.Done {
   public final int kind;
   public final String text;
   public final Consumer consumer;

   public ConsumerDoneHandler(String text, int kind, Consumer consumer) {
      this.kind = kind;
      this.text = text;
      this.consumer = consumer;
   }

   @Override
   public final void done(String body, Exception error) {
      int mode = this.kind;
      if (mode == 0) {
         OnChain.filterOrders(this.text, this.consumer, body, error);
      } else if (mode != 1) {
         Social.onTopCoinsFetched(this.text, this.consumer, body, error);
      } else {
         ShareMore.onPoolLookup(this.text, this.consumer, body, error);
      }

   }
}
