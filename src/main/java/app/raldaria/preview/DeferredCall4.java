/*
 * Packages one of three deferred actions as a Runnable so it can be handed off and run later. Each
 * constructor fixes kind and stores a flag, a target and a payload. run() then casts those back to
 * the types that constructor accepted and calls the matching static method.
 */
package app.raldaria.preview;

import android.graphics.Bitmap;
import android.net.Uri;

public final class DeferredCall4 implements Runnable {
    // Set by the constructor used; selects the call made in run().
    public final int kind;
    public final boolean flag;
    public final Object payload;
    public final Object target;

    public DeferredCall4(MainActivity target, Uri payload, boolean flag) {
        kind = 0;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    public DeferredCall4(boolean flag, Bitmap payload, MainActivity target) {
        kind = 1;
        this.flag = flag;
        this.payload = payload;
        this.target = target;
    }

    public DeferredCall4(boolean flag, Island target, Coin payload) {
        kind = 2;
        this.flag = flag;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                boolean flag = this.flag;
                Account.decodeAndPost((MainActivity) target, (Uri) payload, flag);
                return;
            }
            case 1: {
                MainActivity target = (MainActivity) this.target;
                Account.encodeJpeg(flag, (Bitmap) payload, target);
                return;
            }
            // Constructors only ever set kinds 0, 1 and 2, so this branch means kind 2. The casts
            // to Coin and Island therefore match what the Island constructor stored.
            default: {
                Coin payload = (Coin) this.payload;
                Island.finishDemo(flag, (Island) target, payload);
                return;
            }
        }
    }
}
