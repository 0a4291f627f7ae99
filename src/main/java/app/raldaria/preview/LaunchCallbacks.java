/*
 * Serves as both the Live.Step and the Pull.Refresh callback for one Launch: a refresh calls
 * launch.shown() and each step string goes to Launch.setLaunchStep.
 */
package app.raldaria.preview;

public final class LaunchCallbacks implements Live.Step,
        Pull.Refresh {

    public final Launch launch;

    public LaunchCallbacks(Launch l) {
        launch = l;
    }

    @Override
    public void refresh() {
        launch.shown();
    }

    @Override
    public void step(String s) {
        Launch.setLaunchStep(launch,
                s);
    }

}
