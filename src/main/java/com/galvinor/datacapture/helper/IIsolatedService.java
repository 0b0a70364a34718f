/*
 * Stub is the service side: it turns an incoming transaction into a call to isMagiskPresent and
 * writes the answer. Proxy is the client side: it packs the same call into a Parcel and sends it
 * over the remote binder. asInterface chooses between them, so a caller gets the same interface
 * whether the service is local or in another process.
 */
package com.galvinor.datacapture.helper;

/**
 * Binder interface of IsolatedService, written in Java the way the aidl tool generates it.
 */
public interface IIsolatedService extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements IIsolatedService {
        /**
         * Both sides write and check this token, so it must be the same on each.
         */
        private static final java.lang.String DESCRIPTOR = "com.galvinor.datacapture.helper.IIsolatedService";
        /**
         * The only call's code, the first one user transactions may use.
         */
        static final int TRANSACTION_isMagiskPresent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IIsolatedService asInterface(android.os.IBinder obj) {
            if (obj == null)
                return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object is returned as is, and calls skip parceling.
            if (iin instanceof IIsolatedService)
                return (IIsolatedService) iin;
            return new IIsolatedService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // The standard query for the interface name is answered with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isMagiskPresent:
                    // Rejects a transaction whose token doesn't match, written by
                    // writeInterfaceToken on the proxy side.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isMagiskPresent();
                    // The boolean travels as an int, 1 or 0, and the proxy reads any non-zero
                    // value as true.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
            }
            // Any other code goes to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIsolatedService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isMagiskPresent() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isMagiskPresent, _data, _reply, 0);
                    // A remote exception is rethrown here, before the result is read.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public boolean isMagiskPresent() throws android.os.RemoteException;
}
