/*
 * Base for a source that emits one value. just wraps a non-null item in a JustSingle. subscribe
 * rejects a null observer, then runs subscribeActual, passing an NPE through and wrapping any
 * other error as an NPE cause after CredentialStore.rethrowFatal.
 */
package reactive;

import app.core.CredentialStore;

import singles.JustSingle;

import support.Helpers;

public abstract class Single {
   public static JustSingle just(Object item) {
      // A null item fails here, before any JustSingle is created.
      Helpers.requireNonNull(item, "item is null");
      return new JustSingle(item);
   }

   public final void subscribe(SingleObserver observer) {
      Helpers.requireNonNull(observer, "observer is null");

      try {
         this.subscribeActual(observer);
      } catch (NullPointerException npe) {
         throw npe;
      } catch (Throwable error) {
         CredentialStore.rethrowFatal(error);
         NullPointerException wrapped = new NullPointerException("subscribeActual failed");
         wrapped.initCause(error);
         throw wrapped;
      }
   }

   public abstract void subscribeActual(SingleObserver observer);
}
