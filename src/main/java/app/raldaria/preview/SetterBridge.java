/*
 * Turns a CopyMore.Set value into a write on a JSON settings object followed by a Runnable. Kind 0
 * stores the value through putPctOfMine and any other kind through putMirror.
 */
package app.raldaria.preview;

import org.json.JSONObject;

public final class SetterBridge implements CopyMore.Set {
    public final int kind;
    public final JSONObject json;
    public final Runnable action;

    public SetterBridge(JSONObject json, Runnable action, int kind) {
        this.kind = kind;
        this.json = json;
        this.action = action;
    }

    @Override
    public final void set(double v) {
        switch (kind) {
            case 0:
                CopyMore.putPctOfMine(json, action, v);
                break;
            default:
                CopyMore.putMirror(json, action, v);
                break;
        }
    }
}
