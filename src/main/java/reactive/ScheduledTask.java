/*
 * Runs a task on its worker and cancels that worker when the task ends, whether it returns
 * normally or throws. run records the current thread, so cancel can tell a cancel from inside the
 * task apart from one made elsewhere.
 */
package reactive;

import disposal.Cancellable;

import schedulers.ExecutorWorker;

public final class ScheduledTask implements Cancellable, Runnable {
   /**
    * The thread executing run; it is null before run starts and after run ends. The field is not
    * volatile.
    */
   public Thread runner;
   public final Runnable task;
   public final Worker worker;

   public ScheduledTask(Runnable task, Worker worker) {
      this.task = task;
      this.worker = worker;
   }

   @Override
   public final void cancel() {
      // Cancelling from the running thread shuts an executor-backed worker down instead of cancelling it.
      if (this.runner == Thread.currentThread()) {
         Worker current = this.worker;
         if (current instanceof ExecutorWorker) {
            ExecutorWorker executorWorker = (ExecutorWorker)current;
            // If the worker is already disposed, the method returns without touching the executor,
            // so this path never calls shutdown a second time.
            if (!executorWorker.disposed) {
               executorWorker.disposed = true;
               executorWorker.executor.shutdown();
               return;
            }

            return;
         }
      }

      // A cancel from another thread, or for a worker that is not an ExecutorWorker, goes to the
      // worker's own cancel.
      this.worker.cancel();
   }

   @Override
   public final void run() {
      this.runner = Thread.currentThread();

      try {
         this.task.run();
      } finally {
         // The finally block cancels the worker even if the task throws. runner is cleared
         // afterwards, so a later cancel from this thread takes the outside path.
         this.cancel();
         this.runner = null;
      }

   }
}
