/*
 * Click listener that passes a Runnable array and the clicked view to ShareMore.runSlot for type
 * 0, or to Xray.runOnClick for any other type. The array reference is stored, so changes to its
 * slots after construction are seen at click time.
 */
package app.raldaria.preview;

import android.view.View;

public final class RunnablesClick implements View.OnClickListener {
    public final int type;
    public final Runnable[] data;
    public RunnablesClick(int type, Runnable[] data) {
        this.type = type; this.data = data;
    }
    @Override
    public void onClick(View unused) {
        switch (type) {
            case 0:
                ShareMore.runSlot(data, unused); break;
            default:
                Xray.runOnClick(data, unused); break;
        }
    }
}
