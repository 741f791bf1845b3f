/*
 * Base for a source that signals only completion or an error. Subclasses implement
 * subscribeActual, and subscribe wraps it: an NPE passes through unchanged, while any other
 * Throwable goes to CredentialStore.rethrowFatal, is reported through ErrorFormatter, and is
 * rethrown as the cause of a new NPE. test, toObservable and toFlowable wrap this source in an
 * observer or adapter type.
 */
package reactive;

import app.core.CredentialStore;

import app.garderio.ErrorFormatter;

import disposal.LatchObserver;

import functions.ActionCallback;

import reactive2.ActionSource;

import singles.SourceSingle;

import support.Helpers;

public abstract class Completable {
   public final void subscribe(CompletableObserver observer) {
      try {
         this.subscribeActual(observer);
      } catch (NullPointerException npe) {
         // An NPE from subscribeActual is rethrown as is and is not reported.
         throw npe;
      } catch (Throwable error) {
         CredentialStore.rethrowFatal(error);
         ErrorFormatter.reportError(error);
         // Only unchecked exceptions may leave here, so the failure travels as the cause of an NPE.
         NullPointerException wrapped = new NullPointerException("Actually not, but can't pass out an exception otherwise...");
         wrapped.initCause(error);
         throw wrapped;
      }
   }

   public abstract void subscribeActual(CompletableObserver observer);

   public final LatchObserver test() {
      // Subscribes synchronously and returns the observer so the caller can inspect it.
      LatchObserver observer = new LatchObserver(2);
      this.subscribe(observer);
      return observer;
   }

   public final Single toObservable() {
      return new SourceSingle(1, this);
   }

   public final ActionSource toFlowable(ActionCallback callback) {
      return new ActionSource(this, Helpers.NO_OP, callback);
   }
}
