/*
 * Routes a Net.Done reply by kind: 0 goes to the SOL balance handler, and any other kind goes to
 * the token balance handler. Both get the same sol and token arrays and the done task.
 */
package app.raldaria.preview;

public final class ChainDone implements Net.Done {
    public final int kind;
    public final double[] sol;
    public final String[] token;
    public final ArgsTask done;

    public ChainDone(double[] sol, String[] token, ArgsTask done, int kind) {
        this.kind = kind;
        this.sol = sol;
        this.token = token;
        this.done = done;
    }

    @Override public final void done(String body, Exception error) {
        switch (kind) {
            case 0: Chain.solBalanceReply(sol, token, done, body, error); break;
            default: Chain.tokenBalanceReply(sol, token, done, body, error); break;
        }
    }
}
