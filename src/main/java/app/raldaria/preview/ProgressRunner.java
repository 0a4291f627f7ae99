/*
 * Wraps an update Progress so the installing or install-failed display can be posted as a
 * Runnable.
 */
package app.raldaria.preview;

public final class ProgressRunner implements Runnable {
    // kind: 0 = Updater.showInstalling, other = Updater.showInstallFailed
    public final int kind;  public final Updater.Progress progress;

    public ProgressRunner(Updater.Progress progress, int kind) {
        this.kind = kind;
        this.progress = progress;
    }

    @Override
    public final void run() {
        // Kind 0 shows the installing state, and every other value shows the failure.
        switch (kind) {
            case 0: {
                Updater.showInstalling(progress);
                return;
            }
            default: {
                Updater.showInstallFailed(progress);
                return;
            }
        }
    }
}
