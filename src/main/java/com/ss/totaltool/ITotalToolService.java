/*
 * Defines a binder interface with one call, setWifiOn, which carries a boolean to another process.
 * Stub is the receiving side: it checks the interface token, turns the int back into a boolean and
 * calls the implementation. Proxy is the calling side: it writes the token and the flag into a
 * parcel and sends transaction code 1 through the remote binder. asInterface chooses between them,
 * handing back the local object when the binder lives in the same process.
 */
package com.ss.totaltool;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITotalToolService extends IInterface {
    void setWifiOn(boolean on) throws RemoteException;

    abstract class Stub extends Binder implements ITotalToolService {
        private static final String DESCRIPTOR = "com.ss.totaltool.ITotalToolService";
        /**
         * Proxy and onTransact must agree on this code; 1 is IBinder.FIRST_CALL_TRANSACTION, the
         * first code open to user calls.
         */
        static final int TRANSACTION_setWifiOn = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITotalToolService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local hit skips parceling entirely; otherwise every call goes through a new Proxy
            // wrapping the binder.
            return (iin != null && iin instanceof ITotalToolService) ? (ITotalToolService) iin : new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_setWifiOn) {
                // Throws SecurityException when the caller's token is not DESCRIPTOR, before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                // Any non-zero int means true, matching Proxy writing 1 or 0.
                boolean _arg0 = data.readInt() != 0;
                setWifiOn(_arg0);
                reply.writeNoException();
                return true;
            }
            // INTERFACE_TRANSACTION lets a caller ask the binder which descriptor it implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl (ITotalToolService impl) {
            // Only the first non-null implementation is stored; later calls return false and leave
            // it unchanged.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ITotalToolService getDefaultImpl () {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder () {
            return this;
        }

        private static class Proxy implements ITotalToolService {
            private IBinder mRemote;
            public static ITotalToolService sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setWifiOn(boolean on) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(on ? 1 : 0);
                    boolean _status = mRemote.transact(TRANSACTION_setWifiOn, _data, _reply, 0);
                    // The fallback runs only when transact reports the code as unhandled and a
                    // default has been set.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setWifiOn(on);
                        return;
                    }
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
        }
    }

    class Default implements ITotalToolService {
        @Override
        public IBinder asBinder () {
            return null;
        }

        @Override
        public void setWifiOn (boolean on) throws RemoteException {
        }
    }
}
