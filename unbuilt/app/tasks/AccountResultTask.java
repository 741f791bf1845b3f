// Library cases/members of app.tasks.AccountResultTask, moved out of the build (R8-merged library internals).
// Not compiled; kept for reference only.
// Their l, m, n and o are the fields kind, target, code and payload.

// imports used only by the moved cases
import android.content.Intent;
import android.content.IntentSender;
import contract.ImmediateResult;
import result.CallbackEntry;
import result.ResultCallback;
import updates.PendingUpdate;

// case 0 (ActivityResultRegistry result dispatch)
            case 0:
                /**
                 * m and o are cast to the registry and the delivered result here; only the
                 * result's value travels on, and n serves as the request code looked up below.
                 */
                n_2 entry = (n_2) this.m;
                ImmediateResult result = (ImmediateResult) this.o;
                Object value = result.value;
                // An unknown request code drops the result.
                String key = (String) entry.a.get(this.n);
                if (key != null) {
                    CallbackEntry callbackEntry = (CallbackEntry) entry.e.get(key);
                    ResultCallback callback = callbackEntry != null ? callbackEntry.callback : null;
                    // Without a callback, the value is parked in f under its key and the key is
                    // removed from g.
                    if (callback == null) {
                        entry.g.remove(key);
                        entry.f.put(key, value);
                        return;
                    } else if (entry.d.remove(key)) {
                        callback.onResult(value);
                        return;
                    } else {
                        return;
                    }
                }
                return;

// case 1 (IntentSender failure)
            case 1:
                n_2 registry = (n_2) this.m;
                IntentSender.SendIntentException exception = (IntentSender.SendIntentException) this.o;
                // The send failure rides in an Intent with the intent-sender action, passed to
                // registry.a with code 0 under request code n.
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception);
                /**
                 * The exception reaches the registry only as an extra of this Intent, under the
                 * send-exception key, so whoever handles the result must read it from there.
                 */
                registry.a(this.n, 0, intent);
                return;

// default (unresolved updates.PendingUpdate)
            default:
                /**
                 * Every case value other than 0 and 1 ends here; n and o are passed straight
                 * through to update.target.deliver with no checks.
                 */
                PendingUpdate update = (PendingUpdate) this.m;
                Object argument = this.o;
                update.target.deliver(this.n, argument);
                return;
