/*
 * Single-method callback that is handed a SourceEmitter.
 */
package reactive;

import sources.SourceEmitter;

public interface FlowableOnSubscribe {
   void onSubscribe(SourceEmitter emitter);
}
