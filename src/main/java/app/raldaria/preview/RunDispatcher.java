/*
 * One Runnable class stands in for many small scheduled callbacks. Each instance holds an int tag
 * and one target object, and run() switches on the tag to cast the target and call the matching
 * static handler. The tag and the target's type must agree when the instance is built, or the cast
 * in run() throws ClassCastException.
 */
package app.raldaria.preview;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.window.SplashScreenView;

// Runs a scheduled callback: dispatches on the `tag` and casts `target` to
// the expected type.
public final class RunDispatcher implements Runnable {
    public final int tag;
    public final Object target;

    public RunDispatcher(int tag, Object target) { this.tag = tag; this.target = target; }

    @Override public final void run() {
        switch (tag) {
            case 0: CardWeb.Bridge.shareIntent((Intent) target); break;
            case 1: CardWeb.Bridge.copyUri((Uri) target); break;
            case 2: Copy.onFollowDone((Copy.Done) target); break;
            case 3: Img.resetAlpha((ImageView) target); break;
            case 4: Launch.releaseInFlight((boolean[]) target); break;
            case 5: Moments.finishRings((Moments.Rings) target); break;
            case 6: Moments.removeSplash((SplashScreenView) target); break;
            case 7: Motion.finishFanIn((ViewGroup) target); break;
            case 8: Picks.CodeBoxes.clear((Picks.CodeBoxes) target); break;
            case 9: Picks.Note.deliver((Picks.Note) target); break;
            case 10: ((Picks.Ribbon) target).glideBody(); break;
            case 11: ScanStep.startScan((Coin) target); break;
            case 12: UpdateCard.resetSnooze((UpdateCard) target); break;
            // Any tag outside 0 to 12, including a negative one, falls through to this case, so
            // the target must then be a TileRunnable.
            default: MainActivity.openCoinRun((TileRunnable) target); break;
        }
    }
}
