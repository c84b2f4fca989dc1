package unnamed;

import java.util.Vector;

/**
 * The loader worker (lock slot 1): loads the cells that ActionProcessor.getOrCreateNode queued in
 * the global state's loadQueue, oldest first. Its state tells the world whether everything asked
 * for is in: 0 not started, 1 loading, 2 all loaded (CityFileWriter.isNotReady waits for 2).
 */
public class Loader implements Runnable {
    // the pause between looks at an empty queue, in milliseconds
    private static final int IDLE = 50;

    public int state;
    private CityMidlet midlet;

    public Loader(CityMidlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        while (!this.midlet.exiting) {
            Vector queue = CityFileWriter.gameState.loadQueue;
            Cell cell = null;
            // The queue is taken and the state is set under the lock. State 2 is only reached once
            // a later pass finds the queue empty, after the last cell's load has finished.
            CityFileWriter.enterLock();
            if (queue.size() > 0) {
                cell = (Cell) queue.elementAt(0);
                queue.removeElementAt(0);
                this.state = 1;
            } else {
                this.state = 2;
            }
            // The lock is released before loading, so the world is not held while a cell loads.
            ActionProcessor.releaseLock();
            try {
                if (cell != null) {
                    CityFileWriter.loadCell(cell);
                } else {
                    Thread.sleep(IDLE);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the worker. Otherwise it runs until the MIDlet is exiting.
                return;
            }
        }
    }
}
