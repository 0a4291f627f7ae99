/*
 * Runnable holding a Launch instance and a text, which it passes to Launch.showStep for type 0 or
 * to Launch.showFailure for any other type.
 */
package app.raldaria.preview;

public final class LaunchRunnable implements Runnable {
    public final int type;
    public final Launch launch;
    public final String text;

    public LaunchRunnable(Launch launch, String text, int type) {
        this.type = type; this.launch = launch; this.text = text;
    }
    @Override
    public void run() {
        switch (type) {
            case 0: Launch.showStep(launch, text); break;
            default: Launch.showFailure(launch, text); break;
        }
    }
}
