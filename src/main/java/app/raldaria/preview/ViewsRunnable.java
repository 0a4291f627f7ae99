/*
 * Runnable that stores either a paged share view's state or an edit screen's state and passes it
 * to one static method. Kind 0 runs ShareMore.showClosedPage and kind 1 runs
 * MainActivity.editExitsRun. The field names fit kind 1 only. Under kind 0 the same slots hold
 * animators, text views and an image view, so the casts in run must follow whichever constructor
 * set kind.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class ViewsRunnable implements Runnable {
    public final int kind;
    /**
     * Holds a String[] for kind 1 and a ValueAnimator[] for kind 0; state is an ArrayPairConsumer
     * or a List in the same way.
     */
    public final Object[] names;
    public final Object state;
    public final int[] indices;
    public final Object matrix;
    public final Object grid;
    public final Object actions;
    public final Object actionsB;
    public final Object actionsC;
    public final Object actionsD;
    public final MainActivity activity;
    public final LinearLayout layout;
    public final TextView inputView;

    /**
     * Kind 1: matrix is a double[][], grid an int[][], and actions through actionsD are Runnable
     * arrays. inputView is an EditText.
     */
    public ViewsRunnable(MainActivity activity, LinearLayout layout, String[] names, int[] indices, ArrayPairConsumer state, double[][] matrix, int[][] grid, Runnable[] actions, EditText inputView, Runnable[] actionsB, Runnable[] actionsC, Runnable[] actionsD) {
        this.kind = 1;
        this.activity = activity;
        this.layout = layout;
        this.names = names;
        this.indices = indices;
        this.state = state;
        this.matrix = matrix;
        this.grid = grid;
        this.actions = actions;
        this.inputView = inputView;
        this.actionsB = actionsB;
        this.actionsC = actionsC;
        this.actionsD = actionsD;
    }

    /**
     * Kind 0: matrix, grid, actions, actionsB and actionsC are TextViews, and actionsD is an
     * ImageView.
     */
    public ViewsRunnable(ValueAnimator[] names, List state, int[] indices, MainActivity activity, TextView matrix, TextView grid, TextView actions, ImageView actionsD, TextView inputView, TextView actionsB, TextView actionsC, LinearLayout layout) {
        this.kind = 0;
        this.names = names;
        this.state = state;
        this.indices = indices;
        this.activity = activity;
        this.matrix = matrix;
        this.grid = grid;
        this.actions = actions;
        this.actionsD = actionsD;
        this.inputView = inputView;
        this.actionsB = actionsB;
        this.actionsC = actionsC;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The arguments are given in a different order than the fields are declared.
                ShareMore.showClosedPage((ValueAnimator[]) names, (List) state, indices, activity, (TextView) matrix, (TextView) grid, (TextView) actions, (ImageView) actionsD, inputView, (TextView) actionsB, (TextView) actionsC, layout);
                return;
            default:
                // Every kind other than 0 lands here. The EditText cast holds because the kind 1
                // constructor stores an EditText in inputView.
                MainActivity.editExitsRun(activity, layout, (String[]) names, indices, (ArrayPairConsumer) state, (double[][]) matrix, (int[][]) grid, (Runnable[]) actions, (EditText) inputView, (Runnable[]) actionsB, (Runnable[]) actionsC, (Runnable[]) actionsD);
        }
    }
}
