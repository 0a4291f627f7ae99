/*
 * Sends a click from one of the update card's buttons to the static UpdateCard handler chosen by
 * the kind number, passing the card and the clicked view.
 */
package app.raldaria.preview;

import android.view.View;

// One click listener for the update card's three buttons; the kind number picks the handler.
public final class UpdateCardClickListener implements View.OnClickListener {

    public final int kind;
    public final UpdateCard card;

    public UpdateCardClickListener(UpdateCard card, int what) { this.card = card; this.kind = what; }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: UpdateCard.overlayClick(card, v); break;
            case 1: UpdateCard.applyClick(card, v); break;
            // Any kind other than 0 or 1 runs laterClick.
            default: UpdateCard.laterClick(card, v);
        }
    }
}
