/*
 * Relays an incoming link to MainActivity. The activity reads one query flag from the link, starts
 * MainActivity with two extras, and closes itself.
 */
package app.raldaria.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class LinkBack extends Activity {
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing intent or data URI leaves d null, and failed stays false.
        Uri d = getIntent() == null ? null : getIntent().getData();
        // The value is compared exactly. Only the string "1" counts as failed, and an absent
        // parameter does not.
        boolean failed = d != null && "1".equals(d.getQueryParameter("failed"));
        // These flags let an existing MainActivity be reused and brought to the front instead of
        // stacking a new copy.
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("linkback", true).putExtra("linkFailed", failed));
        // Closing at once keeps this relay activity off the back stack.
        finish();
    }
}
