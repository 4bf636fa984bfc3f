/*
 * Binder interface for a remote service that returns a referrer Bundle, in the usual AIDL
 * stub-and-proxy shape. Stub.asInterface uses a local implementation when one exists in this
 * process and otherwise wraps the binder in Proxy. Proxy marshals the call by hand, so both sides
 * must agree on the descriptor string and transaction code 1.
 */
package app.referrer.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallReferrerService
        extends IInterface {
    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub
            extends Binder
            implements InstallReferrerService {
        /**
         * A null binder gives null. queryLocalInterface succeeds only for an object in this
         * process registered under the descriptor.
         */
        public static InstallReferrerService asInterface(IBinder binder) {
            if (binder == null)
                return null;

            IInterface iface = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (iface != null && iface instanceof InstallReferrerService)
                return (InstallReferrerService) iface;

            return new Proxy(binder);
        }


        private static class Proxy
                implements InstallReferrerService {
            private IBinder remote;

            Proxy(IBinder b) {
                this.remote = b;
            }


            public Bundle getInstallReferrer(Bundle bundle)
                    throws RemoteException {
                Bundle ret;

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");

                    if (bundle != null) {
                        // A leading 1 or 0 tells the receiver whether a Bundle follows, the
                        // standard Parcel convention for nullable parcelables.
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    reply.readException();

                    if (reply.readInt() != 0) {
                        ret = (Bundle) Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        ret = null;
                    }
                    return ret;
                } finally {

                    // Both parcels came from the pool through obtain, so they are returned even
                    // when transact or reading throws.
                    reply.recycle();
                    data.recycle();
                }
            }


            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
