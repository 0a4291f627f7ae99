/*
 * Click listener bound to one Launch instance whose type picks which of six static Launch methods
 * runs; each receives that instance and the clicked view.
 */
package app.raldaria.preview;

import android.view.View;

public final class LaunchClick implements View.OnClickListener {
    public final int type;
    public final Launch launch;

    public LaunchClick(Launch launch, int type) {
        this.type = type; this.launch = launch;
    }

    @Override
    public void onClick(View unused) {
        // Any type other than 0 to 4, negative values included, reaches onConfirmLaunch.
        switch (type) {
            case 0: Launch.resetForm(launch, unused); break;
            case 1: Launch.onPickCircle(launch, unused); break;
            case 2: Launch.onPickRow(launch, unused); break;
            case 3: Launch.onConfirmButton(launch, unused); break;
            case 4: Launch.dismissConfirm(launch, unused); break;
            default: Launch.onConfirmLaunch(launch, unused); break;
        }
    }
}
