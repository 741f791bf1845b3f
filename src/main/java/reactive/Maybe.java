/*
 * Base for a source that may emit a value, complete empty or fail. subscribe runs subscribeActual,
 * passes an NPE through unchanged and wraps any other failure in an NPE.
 */
package reactive;

import app.core.CredentialStore;

public abstract class Maybe {
   public final void subscribe(MaybeObserver observer) {

      try {
         this.subscribeActual(observer);
      } catch (NullPointerException npe) {
         throw npe;
      } catch (Throwable error) {
         CredentialStore.rethrowFatal(error);
         // Unlike Completable and Observable, the failure is not reported through ErrorFormatter
         // before it is wrapped.
         NullPointerException wrapped = new NullPointerException("subscribeActual failed");
         wrapped.initCause(error);
         throw wrapped;
      }
   }

   public abstract void subscribeActual(MaybeObserver observer);
}
