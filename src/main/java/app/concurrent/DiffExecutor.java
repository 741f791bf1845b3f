/*
 * Runs each command at once on the caller's thread, with no queue and no background thread.
 */
package app.concurrent;

import java.util.concurrent.Executor;

/**
 * Runs list diffs on the calling thread, so an adapter's submitted list is diffed and committed
 * before submitList returns.
 */
public final class DiffExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
