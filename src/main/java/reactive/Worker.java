/*
 * Cancellable base whose subclasses implement schedule; scheduleTask forwards a SourceTask to
 * schedule with TimeUnit.NANOSECONDS.
 */
package reactive;

import java.util.concurrent.TimeUnit;

import disposal.Cancellable;

import sources.SourceTask;

public abstract class Worker implements Cancellable {
   public void scheduleTask(SourceTask task) {
      this.schedule(task, TimeUnit.NANOSECONDS);
   }

   public abstract Cancellable schedule(Runnable task, TimeUnit unit);
}
