/*
 * Lets MainActivity's static steps be scheduled as Runnable objects. run switches on the case
 * number fixed at construction and calls the matching MainActivity method with the held activity.
 * Cases 0 to 12 each map to one step, and case 9 is the only instance call, refreshWallet. Any
 * other number, including a negative one, falls through to buildHomeInit. Because the number is
 * final, one instance always runs the same step.
 */
package app.raldaria.preview;

/** Runs one of the activity's actions, chosen by case number. */
public final class ActivityActions implements Runnable {
    public final int n;
    public final MainActivity activity;
    public ActivityActions(MainActivity activity, int n) { this.n = n; this.activity = activity; }
    @Override public final void run() {
        switch (n) {
            case 0:
                MainActivity.startupStep10(activity);
                break;
            case 1:
                MainActivity.startupStep3(activity);
                break;
            case 2:
                MainActivity.onCreateStep2(activity);
                break;
            case 3:
                MainActivity.onCreateStep(activity);
                break;
            case 4:
                MainActivity.runWindowFocusChanged(activity);
                break;
            case 5:
                MainActivity.paintPracticeOpenNow(activity);
                break;
            case 6:
                MainActivity.moreSheetNow(activity);
                break;
            case 7:
                MainActivity.loadTrenchesNow(activity);
                break;
            case 8:
                MainActivity.lockIfAskedStep(activity);
                break;
            case 9:
                activity.refreshWallet();
                break;
            case 10:
                MainActivity.initStep(activity);
                break;
            case 11:
                MainActivity.searchLaunch(activity);
                break;
            case 12:
                MainActivity.loadCoinsNow(activity);
                break;
            default:
                MainActivity.buildHomeInit(activity);
                break;
        }
    }
}
