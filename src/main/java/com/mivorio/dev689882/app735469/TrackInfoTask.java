package com.mivorio.dev689882.app735469;

/**
 * A running track-info fetch that the screens can cancel; AsyncTask.cancel satisfies it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
