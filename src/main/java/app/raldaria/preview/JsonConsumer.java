/*
 * Adapts a Consumer to two Month setters that each take the stored JSON object and owner. The
 * accepted value is cast to String, so anything else fails when the value is accepted.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonConsumer implements Consumer {
   // Selects which Month setter accept() forwards to.
   public final int kind;
   public final JSONObject json;
   public final TaskRunnable owner;

   public JsonConsumer(JSONObject json, TaskRunnable owner, int kind) {
      this.kind = kind;
      this.json = json;
      this.owner = owner;
   }

   @Override
   public final void accept(Object value) {
      // Kind 0 sets the title and every other value sets the tags.
      switch (this.kind) {
         case 0:
            TaskRunnable titleOwner = this.owner;
            String title = (String)value;
            Month.setTitle(this.json, titleOwner, title);
            break;
         default:
            TaskRunnable tagsOwner = this.owner;
            String tags = (String)value;
            Month.setTags(this.json, tagsOwner, tags);
      }

   }
}
