// Stand-in for the document engine API (a host program not available here): what processing and export jobs share.
package nuix.standin;

import java.util.UUID;

import nuix.AddedWorkers;
import nuix.LicenceException;
import nuix.ProcessingJob;

/**
 * A job run on its own thread: it can be paused, resumed and stopped between items, and waited
 * for.
 */
abstract class StandInJob implements ProcessingJob {
    private final String guid = UUID.randomUUID().toString();
    Thread thread;
    volatile boolean finished;
    volatile boolean paused;
    volatile boolean stopped;

    /** Called between items: waits while paused. */
    synchronized void checkpoint() {
        while (paused && !stopped) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stopped = true;
            }
        }
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }

    @Override
    public String getJobGuid() {
        return guid;
    }

    @Override
    public boolean hasFinished() {
        return finished;
    }

    public boolean hasPaused() {
        return paused && !finished;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    @Override
    public void abort() {
        stop();
    }

    @Override
    public synchronized void waitUntilFinished() {
        while (!finished) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public AddedWorkers addWorkers(int count) throws LicenceException {
        throw new LicenceException("No licence has been acquired, so no workers can be added");
    }
}
