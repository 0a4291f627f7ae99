/*
 * Waits for a Supa result and resumes a pending request through resumeCoded, resumeDone or
 * resumeText, using the label and payload saved at creation.
 */
package app.raldaria.preview;

import org.json.JSONObject;

public final class SupaDone implements Supa.Done {
    public final int mode;
    public final Object callback;
    public final String label;
    public final Object extra;

    /**
     * Mode 2. The Net.Done is the callback, and the text is kept in extra for resumeText.
     */
    public SupaDone(String label, String text, Net.Done callback) {
        this.mode = 2;
        this.callback = callback;
        this.label = label;
        this.extra = text;
    }

    /**
     * The caller supplies the mode: 0 expects a Net.Coded as the last argument and 1 a Net.Done.
     * The JSON body is stored in the callback slot and the callback in extra.
     */
    public SupaDone(String label, JSONObject body, Object callback, int nested) {
        mode = nested;
        this.label = label;
        this.callback = body;
        this.extra = callback;
    }

    @Override
    public final void done(boolean ok, String body) {
        // The ok flag and body are forwarded unchanged to whichever resume method the mode picks.
        switch (mode) {
            case 0:
                Supa.resumeCoded(
                    this.label,
                    (JSONObject) this.callback,
                    (Net.Coded) this.extra,
                    ok,
                    body);
                break;
            case 1:
                Supa.resumeDone(
                    this.label,
                    (JSONObject) this.callback,
                    (Net.Done) this.extra,
                    ok,
                    body);
                break;
            default:
                Supa.resumeText(
                    (Net.Done) this.callback,
                    this.label,
                    (String) this.extra,
                    ok,
                    body);
                break;
        }
    }
}
