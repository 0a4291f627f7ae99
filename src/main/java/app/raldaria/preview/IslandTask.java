/*
 * Runnable that applies a step string to an Island: mode 0 calls Island.applyStep, and any nonzero
 * mode calls Island.stepDemo with the same island and step.
 */
package app.raldaria.preview;

public final class IslandTask implements Runnable {
    public final int mode;
    public final Island island;
    public final String step;

    public IslandTask(Island island, String step, int mode) {
        super();
        this.mode = mode;
        this.island = island;
        this.step = step;
    }

    @Override
    public final void run() {
        if(this.mode != 0) {
            Island.stepDemo(this.island, this.step);
            return;
        }

        Island.applyStep(this.island, this.step);
    }
}
