/*
 * Supa.Done callback that sends (ok, message) to one of three static handlers picked by kind,
 * first casting target to the type that handler takes. runEnsureServer receives message before ok,
 * unlike the other two.
 */
package app.raldaria.preview;

/**
 * Hands a Supa.Done result to MainActivity, its ProfileView or Supa, depending on kind.
 */
public final class ResultDispatcher implements Supa.Done {
    public final int kind;
    public final Object target;

    public ResultDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void done(boolean ok, String message) {
        switch (kind) {
            case 0:
                MainActivity.runEnsureServer((MainActivity) target, message, ok);
                return;
            case 1:
                MainActivity.ProfileView.onSignedIn((MainActivity.ProfileView) target, ok, message);
                return;
            // Every kind other than 0 and 1 reaches Supa.runNow, with target cast to CallTask.
            default:
                Supa.runNow((CallTask) target, ok, message);
        }
    }
}
