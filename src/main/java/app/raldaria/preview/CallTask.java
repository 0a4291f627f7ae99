/*
 * Holds one signed-in function call of Supa.fn (name, body, reply) while the session is renewed;
 * ResultDispatcher hands it back to Supa.runNow.
 */
package app.raldaria.preview;

import org.json.JSONObject;

public final class CallTask {
    public final String name;
    public final JSONObject body;
    public final Supa.Json json;

    public CallTask(String name, JSONObject body, Supa.Json json) {
        this.name = name;
        this.body = body;
        this.json = json;
    }
}
