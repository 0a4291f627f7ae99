/*
 * Captures the fetch context when the request is made. When Net reports completion, it forwards
 * that context, together with the result or error, to Live.onFetched in a single call.
 */
package app.raldaria.preview;

public final class LiveDoneHandler implements Net.Done {
    public final boolean mine; public final Live.Found got;
    public final long fetchToken; public final String holder;
    public LiveDoneHandler(String holder, long fetchToken, boolean mine,
                    Live.Found got) {
        this.mine = mine; this.got = got;
        this.fetchToken = fetchToken; this.holder = holder; }
    /**
     * No branching happens here, so Live.onFetched gets result and error unchanged and decides for
     * itself which of them is set.
     */
    @Override public final void done(String result, Exception error) {
        Live.onFetched(mine, got, fetchToken, holder, result, error); } }
