/*
 * Binds a mode and a name so a Consumer can pass each JSONObject it receives to
 * BarStyle.setColourIn. A non-JSONObject argument throws ClassCastException.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonConsumer4 implements Consumer {
    public final String name;
    public final int mode;

    public JsonConsumer4(int mode, String name) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public final void accept(Object obj) {
        JSONObject json = (JSONObject) obj;
        String str = this.name;
        BarStyle.setColourIn(mode, json, str);
    }
}
