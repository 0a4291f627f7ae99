/*
 * Runnable that delivers a stored response string to a Net.Done when run, through Net.notifyFresh
 * or Net.notifyCached.
 */
package app.raldaria.preview;

public final class NetRunnable implements Runnable {
    public final int type;
    public final Net.Done done;
    public final String data;
    /**
     * Constructor argument order picks the path: string first gives type 0, which calls
     * notifyFresh, and Done first gives type 1, which calls notifyCached.
     */
    public NetRunnable(String data, Net.Done done) {
        type = 0;
        this.data = data; this.done = done;
    }
    public NetRunnable(Net.Done done, String data) {
        type = 1;
        this.done = done; this.data = data;
    }
    @Override
    public void run() {
        switch (type) {
            case 0: Net.notifyFresh(done, data); break;
            default: Net.notifyCached(done, data); break;
        }
    }
}
