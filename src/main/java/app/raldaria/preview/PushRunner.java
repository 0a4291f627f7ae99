/*
 * Calls book.push() for case 0 and book.pushShared() for any other number, so either push can be
 * passed around as a Runnable.
 */
package app.raldaria.preview;

/** Runs one of the book's two pushes, chosen by case number. */
public final class PushRunner implements Runnable {
    public final Book book;
    public final int n;
    public PushRunner(Book b, int n) { this.book = b; this.n = n; }
    @Override public final void run() {
        switch (n) {
            case 0:
                book.push();
                break;
            default:
                book.pushShared();
                break;
        }
    }
}
