/*
 * Receives the Binder callback of the FIDO2 app-callbacks interface. Transaction 1 carries a
 * Status and an optional PendingIntent, which are read and handed with the stored ProbeResult to
 * TaskResults.setResult. The constructor registers the interface descriptor, so enforceInterface
 * accepts only callers that name that descriptor.
 */
package app.fido;

import android.app.PendingIntent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import parcelutil.ParcelUtils;

import results.ProbeResult;

import tasks.TaskResults;

import text.Texts;

public final class Fido2CallbackStub extends Binder implements IInterface {
    public final ProbeResult callback;

    public Fido2CallbackStub(ProbeResult probeResult) {
        this.callback = probeResult;
        attachInterface(this, "com.google.android.gms.fido.fido2.internal.regular.IFido2AppCallbacks");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes up to 0x00FFFFFF are application calls and must carry the interface token; higher
        // codes are Binder system transactions left to the base class.
        if (code <= 16777215) {
            parcel.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, parcel, reply, flags)) {
            return true;
        }
        // Only transaction 1 is understood; returning false reports any other code as unknown.
        if (code != 1) {
            return false;
        }
        Parcelable.Creator<Status> statusCreator = Status.CREATOR;
        int initFlag = ParcelUtils.initFlag;
        // Each Parcelable is preceded by an int presence flag where 0 means null, and the Status
        // must be read before the PendingIntent to match the sender's layout.
        Status status = (Status) (parcel.readInt() == 0 ? null : statusCreator.createFromParcel(parcel));
        Parcelable.Creator<PendingIntent> intentCreator = PendingIntent.CREATOR;
        PendingIntent pendingIntent = (PendingIntent) (parcel.readInt() != 0
                ? intentCreator.createFromParcel(parcel) : null);
        int dataAvail = parcel.dataAvail();
        // Leftover bytes mean the sender wrote more than this reader expects, so the call fails
        // instead of delivering a partly read result.
        if (dataAvail > 0) {
            throw new BadParcelableException(Texts.appendInt(dataAvail, "Parcel data not fully consumed, unread size: "));
        }
        TaskResults.setResult(status, pendingIntent, this.callback);
        return true;
    }
}
