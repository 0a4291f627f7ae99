/*
 * Consumer that receives an edited value and stores it through one of six CopyMore or Journal save
 * methods. Each call also passes on the JSON object, name, activity and Runnable captured at
 * creation, and type decides both the target and how the value is cast.
 */
package app.raldaria.preview;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonConsumer2 implements Consumer {
    public final int type;
    public final MainActivity activity;
    public final JSONObject json;
    public final String name;
    public final Runnable runnable;

    /**
     * Activity-first order fixes type 0, which calls CopyMore.savePreset.
     */
    public JsonConsumer2(MainActivity activity, JSONObject json, String name, Runnable runnable) {
        type = 0;
        this.activity = activity; this.json = json; this.name = name; this.runnable = runnable;
    }

    /**
     * The only constructor with an explicit type, so types 2 to 5 are reachable only through it.
     */
    public JsonConsumer2(JSONObject json, MainActivity activity, String name, Runnable runnable, int type) {
        this.type = type; this.json = json; this.activity = activity; this.name = name; this.runnable = runnable;
    }

    /**
     * JSON-then-name order fixes type 1, which calls CopyMore.renamePreset.
     */
    public JsonConsumer2(JSONObject json, String name, MainActivity activity, Runnable runnable) {
        type = 1;
        this.json = json; this.name = name; this.activity = activity; this.runnable = runnable;
    }

    @Override
    public void accept(Object text) {
        // Every case casts the value to String except case 4, which expects a List and passes json
        // before activity. Accepting the wrong kind of value throws a ClassCastException.
        switch (type) {
            case 0: CopyMore.savePreset(activity, json, name, runnable, ((String) text)); break;
            case 1: CopyMore.renamePreset(activity, json, name, runnable, ((String) text)); break;
            case 2: Journal.saveEmotion(activity, json, name, runnable, ((String) text)); break;
            case 3: Journal.saveSetup(activity, json, name, runnable, ((String) text)); break;
            case 4: Journal.saveMistakes(json, activity, name, runnable, (List) text); break;
            default: Journal.saveTags(activity, json, name, runnable, ((String) text)); break;
        }
    }
}
