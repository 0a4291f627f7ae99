/*
 * Net.Done callback that carries captured call state to one of two static handlers. The
 * constructor picks the kind: 0 goes to Copy.onPricesFetched and 1 to SmartMoney.onHoldingsPriced.
 * Both handlers also receive the result string and the exception. The fields are untyped slots
 * reused by both kinds, so what each slot means depends on kind.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hands a Net.Done result to Copy or SmartMoney, depending on kind. */
public final class DoneDispatcher2 implements Net.Done {
    public final int kind;
    public final Object target;
    public final Object extra;
    public final ArrayList list;
    public final Object source;
    public final HashMap map;
    public final Object owner;

    /**
     * Kind 0: extra is a Map, source a Copy.Leader, target an ArrayList and owner a Runnable,
     * matching the casts in done.
     */
    public DoneDispatcher2(ArrayList list, HashMap map, Map extra, Copy.Leader source, ArrayList target, Runnable owner) {
        this.kind = 0;
        this.list = list;
        this.map = map;
        this.extra = extra;
        this.source = source;
        this.target = target;
        this.owner = owner;
    }

    /**
     * Kind 1: target is the LinearLayout, source a LinkedHashMap and owner the MainActivity.
     */
    public DoneDispatcher2(LinearLayout target, Object extra, ArrayList list, LinkedHashMap source, HashMap map, MainActivity owner) {
        this.kind = 1;
        this.target = target;
        this.extra = extra;
        this.list = list;
        this.source = source;
        this.map = map;
        this.owner = owner;
    }

    @Override
    public final void done(String n, Exception e) {
        switch (kind) {
            case 0:
                Copy.onPricesFetched(list, map, (Map) extra, (Copy.Leader) source, (ArrayList) target, (Runnable) owner, n, e);
                return;
            // Every kind other than 0 takes this branch, but only the second constructor sets kind
            // to 1.
            default:
                SmartMoney.onHoldingsPriced((LinearLayout) target, extra, list, (LinkedHashMap) source, map, (MainActivity) owner, n, e);
        }
    }
}
