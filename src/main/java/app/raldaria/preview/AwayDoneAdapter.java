/*
 * Adapts a Net.Done response to an Away.Done callback, routing it through either the load handler
 * or the check handler.
 */
package app.raldaria.preview;

public final class AwayDoneAdapter implements Net.Done {
    public final int mode;
    public final Away.Done done;

    public AwayDoneAdapter(Away.Done done, int mode) {
        this.mode = mode;
        this.done = done;
    }

    @Override
    public final void done(String response, Exception error) {
        // Mode 0 calls onLoadResult and every other value calls onCheckResult.
        switch (mode) {
            case 0:
                Away.onLoadResult(done, response, error);
                break;
            default:
                Away.onCheckResult(done, response, error);
                break;
        }
    }
}
