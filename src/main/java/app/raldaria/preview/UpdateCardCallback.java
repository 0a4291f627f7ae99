/*
 * Forwards both Updater callbacks to static UpdateCard methods for one card: status lines from
 * at() and check results from found(), passed through unchanged.
 */
package app.raldaria.preview;

public final class UpdateCardCallback implements Updater.Found, Updater.Progress {
    public final UpdateCard card;

    public UpdateCardCallback(UpdateCard card) {
        this.card = card;
    }

    @Override
    public void at(String line) {
        UpdateCard.showApplyStatus(card, line);
    }

    @Override
    public void found(int code, String latest, String url, String notes) {
        UpdateCard.onChecked(card, code, latest, url, notes);
    }
}
