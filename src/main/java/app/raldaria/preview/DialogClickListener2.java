/*
 * Dialog button handler tied to one chart, one shape and an input field. Kind 0 calls editNote2
 * and any other kind onEditConfirm; each also gets the dialog and the pressed button index.
 */
package app.raldaria.preview;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Look.AxisChart chart;
    public final Drawings.Shape shape;
    public final EditText text;

    public DialogClickListener2(Look.AxisChart chart, Drawings.Shape shape, EditText text, int kind) {
        this.kind = kind;
        this.chart = chart;
        this.shape = shape;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                 Look.AxisChart.editNote2(chart, shape, text, d, which);
                 break;
            default:
                 Look.AxisChart.onEditConfirm(chart, shape, text, d, which);
                 break;
        }
    }
}
