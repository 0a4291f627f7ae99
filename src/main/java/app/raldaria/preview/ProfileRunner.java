/*
 * Defers profile-stats work on a ProfileView as a Runnable, for example to post to a handler.
 */
package app.raldaria.preview;

public final class ProfileRunner implements Runnable {
    // kind: 0 = MainActivity.ProfileView.fillStats, other = MainActivity.ProfileView.paintStats
    public final int kind;  public final MainActivity.ProfileView view;

    public ProfileRunner(MainActivity.ProfileView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Kind 0 calls fillStats on the instance. Any other kind uses the static
                // paintStats with the view as its argument.
                view.fillStats();
                return;
            }
            default: {
                MainActivity.ProfileView.paintStats(view);
                return;
            }
        }
    }
}
