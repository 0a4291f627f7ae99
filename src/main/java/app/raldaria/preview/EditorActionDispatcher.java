/*
 * Routes an editor action from a text field to one of four key handlers by kind and returns that
 * handler's result, which tells the field whether the action was consumed.
 */
package app.raldaria.preview;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionDispatcher implements TextView.OnEditorActionListener {
   public final int kind;
   public final Object target;

   public EditorActionDispatcher(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      int mode = this.kind;
      // Kind 0 goes to chat, 1 to direct messages, 2 to Xray and any other value to search.
      return mode != 0 ? (mode != 1 ? (mode != 2 ? MainActivity.onSearchKey((MainActivity)this.target, view, actionId, event) : Xray.onEditorAction((Runnable[])this.target, view, actionId, event)) : Dm.onEditorKey((DispatchRunnable)this.target, view, actionId, event)) : Chat.onEditorKey((ActionRunnable)this.target, view, actionId, event);
   }
}
