package app.probe;

import probe.ProbeSession;

/**
 * Runs the target only if the session is not cancelled and the target is still its current
 * callback; any mode other than 0 also requires the session to be finished.
 */
public final class GuardedRunnable implements Runnable {
        public final int enqueueFinished;
        public final ProbeSession owner;
        public final Runnable target;

        public GuardedRunnable(ProbeSession owner, Runnable target, int enqueueFinished) {
            this.enqueueFinished = enqueueFinished;
            this.owner = owner;
            this.target = target;
        }

        @Override
        public final void run() {
            switch (enqueueFinished) {
            case 0 -> {
                // This is a reference comparison. A target replaced by a newer onComplete after
                // enqueue is skipped.
                if (!owner.cancelled && owner.onComplete == target) target.run();
            }
            default -> {
                // If the session is not finished yet, the call is dropped and not retried.
                if (!owner.cancelled && owner.finished && owner.onComplete == target) target.run();
            }
            }
        }
    }
