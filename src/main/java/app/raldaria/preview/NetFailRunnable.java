/*
 * Runnable that holds a Net.Done with a failure message and exception so the failure can be
 * reported whenever it runs. Type 0 reports through notifyPostError, 1 through notifyError, and
 * any other value through notifyGetError.
 */
package app.raldaria.preview;

public final class NetFailRunnable implements Runnable {
    public final int type;
    public final Net.Done done;
    public final String msg;
    public final Exception e;

    public NetFailRunnable(Net.Done done, String msg, Exception e, int type) {
        this.type = type; this.done = done; this.msg = msg; this.e = e;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: Net.notifyPostError(done, msg, e); break;
            case 1: Net.notifyError(done, msg, e); break;
            default: Net.notifyGetError(done, msg, e); break;
        }
    }
}
