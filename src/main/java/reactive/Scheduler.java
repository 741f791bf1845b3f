/*
 * Base for schedulers. schedule creates a new worker on each call, wraps the runnable in a
 * ScheduledTask, submits it with TimeUnit.NANOSECONDS, and returns the task as the cancel handle.
 */
package reactive;

import java.util.concurrent.TimeUnit;

import disposal.Cancellable;

public abstract class Scheduler {
   // Reads the drift tolerance property; the value is not kept.
   static {
      Long.getLong("rx2.scheduler.drift-tolerance", 15L).longValue();
   }

   public Cancellable scheduleDirect(Runnable run) {
      return this.schedule(run);
   }

   public Cancellable schedule(Runnable run) {
      Worker worker = this.createWorker();
      ScheduledTask task = new ScheduledTask(run, worker);
      // This worker belongs to this task alone; the ScheduledTask cancels it when its run ends.
      worker.schedule(task, TimeUnit.NANOSECONDS);
      return task;
   }

   public abstract Worker createWorker();
}
