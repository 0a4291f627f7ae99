/*
 * Click listener holding a single target whose type depends on kind. onClick casts the target and
 * passes it, with the clicked view, to one of nine static handlers; kind 6 instead focuses its
 * Picks.CodeBoxes target. Several targets are themselves dispatch objects, such as the
 * LayoutRunnable2 for kind 0, so one click can pass through a second layer of forwarding.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.EditText;

public final class ClickDispatcher2 implements View.OnClickListener {

    /**
     * Must match kind, for example a ValueAnimator for kind 4 and a String for the default. A
     * wrong type fails only when the click happens.
     */
    public final Object target;

    // Selects which handler onClick() forwards to and how target is cast.
    public final int kind;

    public ClickDispatcher2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                AppFeel.runOfferAction((LayoutRunnable2) target,
                        v);
                break;
            }
            case 1: {
                Chat.runAction((ActionRunnable) target,
                        v);
                break;
            }
            case 2: {
                Dm.runOnClick((DispatchRunnable) target,
                        v);
                break;
            }
            case 3: {
                Island.toggleOnClick((Island) target,
                        v);
                break;
            }
            case 4: {
                Month.restartAnimation((ValueAnimator) target,
                        v);
                break;
            }
            case 5: {
                PagesGrid.onFieldClick((EditText) target,
                        v);
                break;
            }
            case 6: {
                ((Picks.CodeBoxes) target).focus();
                break;
            }
            case 7: {
                Tour.onSkipClick((FrameTask) target,
                        v);
                break;
            }
            case 8: {
                MainActivity.runLockIfAsked((ActionRunner) target,
                        v);
                break;
            }
            // Reached for kind 9 and for any value outside 0 to 8.
            default: {
                MainActivity.infoDotStatic((String) target,
                        v);
            }
        }
    }
}
