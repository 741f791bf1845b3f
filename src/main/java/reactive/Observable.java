/*
 * Base for a source of many values. subscribe delegates to subscribeActual and lets an NPE
 * through. Any other Throwable goes to CredentialStore.rethrowFatal, is reported through
 * ErrorFormatter, and is then thrown as the cause of a new NPE.
 */
package reactive;

import app.core.CredentialStore;

import app.garderio.ErrorFormatter;

public abstract class Observable {
   public final void subscribe(Observer observer) {
      try {
         this.subscribeActual(observer);
      } catch (NullPointerException npe) {
         throw npe;
      } catch (Throwable error) {
         CredentialStore.rethrowFatal(error);
         ErrorFormatter.reportError(error);
         // The message is fixed text; the real error is reachable only through getCause.
         NullPointerException wrapped = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
         wrapped.initCause(error);
         throw wrapped;
      }
   }

   public abstract void subscribeActual(Observer observer);
}
