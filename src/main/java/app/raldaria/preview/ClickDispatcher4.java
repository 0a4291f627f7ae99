/*
 * Routes a dialog button click to one of five static handlers picked by kind. It passes the two
 * stored objects, the dialog and the index of the pressed button through unchanged. The view slot
 * is typed KeyEvent.Callback, which both an Activity and an EditText implement, so either fits.
 */
package app.raldaria.preview;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ClickDispatcher4 implements DialogInterface.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback view;
    public final Object data;

    public ClickDispatcher4(int kind, KeyEvent.Callback view, Object data) {
        this.kind = kind;
        this.view = view;
        this.data = data;
    }

    /**
     * Shortcut for the chart dialog. It fixes kind at 2 and puts the chart in data and the
     * activity in view, matching what case 2 casts them to.
     */
    public ClickDispatcher4(Look.AxisChart chart, MainActivity activity) {
        this.kind = 2;
        this.data = chart;
        this.view = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                 MainActivity ha = (MainActivity) view;
                 LinearLayout pick = (LinearLayout) data;
                 BarStyle.onPickDialogClick(ha, pick, dialog, which);
                 break;
            case 1:
                 EditText initialInput = (EditText) view;
                 java.util.function.Consumer<String> application = (java.util.function.Consumer<String>) data;
                 CopyMore.onInputDialogClick(initialInput, application, dialog, which);
                 break;
            case 2:
                 Look.AxisChart chart = (Look.AxisChart) data;
                 MainActivity context = (MainActivity) view;
                 Drawings.onChartDialogClick(chart, context, dialog, which);
                 break;
            case 3:
                 MainActivity ma = (MainActivity) view;
                 Runnable afterSave = (Runnable) data;
                 MainActivity.onConfirmDialogClick(ma, afterSave, dialog, which);
                 break;
            // Kind 4 and any value other than 0 to 3 end here, expecting a MainActivity in view
            // and an ArrayList of String in data.
            default:
                 MainActivity a = (MainActivity) view;
                 ArrayList<String> names = (ArrayList<String>) data;
                 MainActivity.onNameListDialogClick(a, names, dialog, which);
                 break;
        }
    }
}
