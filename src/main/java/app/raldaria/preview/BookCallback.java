/*
 * Routes a network reply to one of three static Book handlers, chosen by the kind number. Each
 * handler is given the book and the requested URL along with the reply. Kind 0 goes to onPull,
 * kind 1 to onPushShared, and any other value to onPullShared.
 */
package app.raldaria.preview;

// One Net.Done for three of Book's request results; the kind number picks which handler gets the reply.
public final class BookCallback implements Net.Done {

    public final Book book;
    public final String onUrl;
    public final int kind;

    public BookCallback(Book book, String url, int what) { this.book = book; this.onUrl = url; this.kind = what; }

    /**
     * Passes the body and the failure through unchanged, so each handler decides for itself how to
     * treat a null in either one.
     */
    @Override public final void done(String body, Exception failure) {
        switch (kind) {
            case 0: Book.onPull(book, onUrl, body, failure); break;
            case 1: Book.onPushShared(book, onUrl, body, failure); break;
            default: Book.onPullShared(book, onUrl, body, failure);
        }
    }
}
