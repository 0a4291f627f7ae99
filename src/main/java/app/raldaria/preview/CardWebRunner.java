/*
 * Wraps one string and a mode in a Runnable so that a later run shows it as a message, shares it,
 * copies it as an image or opens it in the browser.
 */
package app.raldaria.preview;

public final class CardWebRunner implements Runnable {
    public final int mode;
    public final String text;

    public CardWebRunner(int mode, String text) {
        this.mode = mode;
        this.text = text;
    }

    @Override
    public final void run() {
        // Modes 0 to 2 are explicit. Any other value opens the text in the browser.
        switch (mode) {
            case 0: CardWeb.showMessage(text); break;
            case 1: CardWeb.Bridge.startShareText(text); break;
            case 2: CardWeb.Bridge.startCopyImage(text); break;
            default: CardWeb.Bridge.openInBrowser(text); break;
        }
    }
}
