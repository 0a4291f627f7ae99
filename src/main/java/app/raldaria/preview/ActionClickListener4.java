/*
 * Click listener pairing two untyped values, target and view, and forwarding them with the clicked
 * View to one of twenty-four static handlers chosen by kind. Every kind except 23 can be reached
 * only through the generic constructor, so the kind passed in must match the stored types, and a
 * bad cast shows up only when the click happens. Some cases receive other forwarding objects from
 * this package, such as a TextViewRunnable for kind 0, so one click can pass through more than one
 * dispatcher.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class ActionClickListener4 implements View.OnClickListener {

    public final Object target;

    /**
     * Not necessarily a View: depending on kind, it holds a Runnable array, a model object, an
     * activity, an animator consumer or an EditText.
     */
    public final Object view;

    // Selects which handler onClick() forwards to and how the fields are cast.
    public final int kind;

    /**
     * Generic form with arguments in target, kind, view order. Nothing here checks that the types
     * fit the chosen kind.
     */
    public ActionClickListener4(Object target,
                         int kind,
                         Object view) {
        this.kind = kind;
        this.target = target;
        this.view = view;
    }

    /**
     * Always sets kind 23, which onClick handles in its default branch.
     */
    public ActionClickListener4(EditText view,
                                String target) {
        kind = 23;
        this.view = view;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The onClick parameter shadows the field named view, so each case reads the stored value
        // as this.view and the clicked View as plain view. Dropping the this prefix would pass the
        // clicked View in place of the stored value.
        switch (kind) {
            case 0: {
                Account.toggleFollow((String) target,
                        (TextViewRunnable) this.view,  view);
                break;
            }
            case 1: {
                Clans.onFieldClick((EditText) target, (TextView) this.view, view);
                break;
            }
            case 2: {
                Clans.onTextClick((String) target, (Runnable[]) this.view, view);
                break;
            }
            case 3: {
                Clans.onListClick((ArrayList) target,
                        (Runnable[]) this.view,
                        view);
                break;
            }
            case 4: {
                Creators.toggleShowAll((boolean[]) target,
                        (Runnable[]) this.view,
                        view);
                break;
            }
            case 5: {
                // Kinds 5, 6, 8 to 11, 14, 19, 21 and 22 all carry the activity in target, paired
                // with a row model, a task or, for kind 14, an EditText.
                Creators.openCoin((MainActivity) target,
                        (Creators.CreatorCoin) this.view,
                        view);
                break;
            }
            case 6: {
                Creators.copyWallet((MainActivity) target,
                        (Creators.Info) this.view,
                        view);
                break;
            }
            case 7: {
                Island.hideAndRun((Island) target,
                        (Runnable) this.view,
                        view);
                break;
            }
            case 8: {
                LiveWatch.openEvent((MainActivity) target,
                        (LiveWatch.Ev) this.view,
                        view);
                break;
            }
            case 9: {
                LiveWatch.openBagMint((MainActivity) target,
                        (LiveWatch.Bag) this.view,
                        view);
                break;
            }
            case 10: {
                MainActivity.closedRowClick((MainActivity) target,
                        (Closed) this.view,
                        view);
                break;
            }
            case 11: {
                MainActivity.editExitsSave((MainActivity) target,
                        (MainActivity.ExitsSet) this.view,
                        view);
                break;
            }
            case 12: {
                // Kinds 12 and 13 put the activity in the view slot rather than in target. Kinds
                // 12, 17 and 18 take animators in target.
                Month.closeReplay((ValueAnimator) target,
                        (MainActivity) this.view,
                        view);
                break;
            }
            case 13: {
                Month.playMonth((Month.Grid) target,
                        (MainActivity) this.view,
                        view);
                break;
            }
            case 14: {
                PagesGrid.submitField((MainActivity) target,
                        (EditText) this.view,
                        view);
                break;
            }
            case 15: {
                Picks.removeTip((ViewGroup) target,
                        (FrameLayout) this.view,
                        view);
                break;
            }
            case 16: {
                Replay.startOver((TextView) target,
                        (ConsumerDispatcher) this.view,
                        view);
                break;
            }
            case 17: {
                ShareMore.startClosedReplay((ValueAnimator[]) target,
                        (FloatConsumer) this.view,
                        view);
                break;
            }
            case 18: {
                ShareMore.startTradeReplay((ValueAnimator[]) target,
                        (java.util.function.Consumer) this.view,
                        view);
                break;
            }
            case 19: {
                SmartMoney.onRowClick((MainActivity) target,
                        (SmartMoney.MintHolding) this.view,
                        view);
                break;
            }
            case 20: {
                MainActivity.openCoinSelect((TextView) target,
                        (BundleTask) this.view,
                        view);
                break;
            }
            case 21: {
                MainActivity.editExitsClick((MainActivity) target,
                        (TaskRunnable) this.view,
                        view);
                break;
            }
            case 22: {
                MainActivity.boardControlsClick((MainActivity) target,
                        (ViewRunnable) this.view,
                        view);
                break;
            }
            // Reached for kind 23 and for any value outside 0 to 22. The stored EditText is passed
            // first and the String second.
            default: {
                MainActivity.moneySheetCommit((EditText) this.view,
                        (String) target,
                        view);
            }
        }
    }

}
