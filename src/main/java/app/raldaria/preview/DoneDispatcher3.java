/*
 * Adapts Net.Done to three static result handlers, so a single class can serve both ChainLive and
 * Social fetches. The captured results list is handed on unchanged, together with the response
 * body and the error.
 */
package app.raldaria.preview;

import java.util.ArrayList;

/** Done callback forwarding to one of three handlers, by kind:
 *  0 → ChainLive.onFetched(results, body, err); 1 → Social.onProfilesFetched; otherwise Social.onClanBadgesFetched. */
public final class DoneDispatcher3 implements Net.Done {
    public final int kind;
    public final ArrayList results;

    public DoneDispatcher3(ArrayList arrayList, int i) {
        this.kind = i;
        this.results = arrayList;
    }

    @Override // app.raldaria.preview.Net.Done
    public final void done(String str, Exception exc) {
        // Any kind other than 0 or 1 goes to onClanBadgesFetched, so an unexpected value never
        // fails here.
        switch (this.kind) {
            case 0:
                ChainLive.onFetched(this.results, str, exc);
                return;
            case 1:
                Social.onProfilesFetched(this.results, str, exc);
                return;
            default:
                Social.onClanBadgesFetched(this.results, str, exc);
                return;
        }
    }
}
