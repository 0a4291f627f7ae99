/*
 * Net.Done callback that pairs a response with values captured at request time and passes both to
 * Account, Img or Xray according to type. The fields are untyped and cast on arrival, so the
 * values given must match the chosen handler.
 */
package app.raldaria.preview;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.function.Consumer;

public final class AccountDone implements Net.Done {
    public final int type;
    public final int data;
    public final Object content;
    public final Object obj;
    public final Object callback;

    /**
     * Fixes type to 1 and swaps names on storage: the String callback goes into obj and the
     * Consumer into callback, matching the casts in case 1.
     */
    public AccountDone(Context content, String callback, int data, Consumer obj) {
        type = 1;
        this.data = data; this.content = content; this.obj = callback; this.callback = obj;
    }
    public AccountDone(Object content, Object obj, int data, Object callback, int type) {
        this.type = type; this.content = content; this.obj = obj; this.data = data; this.callback = callback;
    }

    @Override
    public void done(String result, Exception error) {
        // Any type other than 0 or 1 reaches Xray.onTokenAccounts.
        switch (type) {
            case 0: Account.setCountLabel((MainActivity) content, (LinearLayout) obj, data,(String[][]) callback, result, error); break;
            case 1: Img.onGeckoPicResult(data, ((Context) content), (String) obj, (Consumer) callback, result, error); break;
            default: Xray.onTokenAccounts((Xray.Snap) content, (boolean[]) obj, data, ((DeferredCall) callback), result, error); break;
        }
    }
}
