/*
 * Turns a Net.Done result into an OnChain cancel step. Kind 0 passes the body and error to
 * onCancelBuilt and any other kind passes them to checkCancelled, each along with the stored
 * OnChain.Done.
 */
package app.raldaria.preview;

public final class DoneCallback2 implements Net.Done {
    public final int kind;
    public final OnChain.Done done;

    public DoneCallback2(OnChain.Done done, int kind) {
        this.kind = kind;
        this.done = done;
    }

    @Override
    public final void done(String body, Exception err) {
        switch (kind) {
            case 0:
                OnChain.onCancelBuilt(done, body, err);
                break;
            default:
                OnChain.checkCancelled(done, body, err);
                break;
        }
    }
}
