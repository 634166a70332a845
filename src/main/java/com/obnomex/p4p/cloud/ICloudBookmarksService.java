/*
 * Declares an Android Binder interface for bookmark operations keyed by issue id and page number,
 * with a Stub for the process that implements it and a Proxy for callers in other processes. A
 * Proxy call writes the interface token and its arguments into a Parcel, sends them under a
 * transaction code and reads back an exception marker and any result. Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the implementation and writes the reply. If
 * transact returns false and a default implementation is set, the Proxy calls that object directly
 * instead.
 */
package com.obnomex.p4p.cloud;

/**
 * Callers in other processes must handle RemoteException from each method, since each call crosses
 * the Binder boundary.
 */
public interface ICloudBookmarksService extends android.os.IInterface
{
    /**
     * Each method has one transaction code, one onTransact case and one Proxy method; adding or
     * changing a method means editing all three the same way.
     */
    void addBookmark(int issueId, int pageNo, String name) throws android.os.RemoteException;

    int getBookmarkCount(int issueId) throws android.os.RemoteException;

    void updateBookmark(int issueId, int pageNo, String name) throws android.os.RemoteException;

    void removeBookmark(int issueId, int pageNo) throws android.os.RemoteException;

    boolean isBookmarked(int issueId, int pageNo) throws android.os.RemoteException;

    boolean containsBookmark(int issueId, int pageNo, String name) throws android.os.RemoteException;

    void syncBookmarks() throws android.os.RemoteException;

    void clearBookmarks(int issueId, int pageCount) throws android.os.RemoteException;

    void setBookmarkTime(int issueId, int pageNo, long dateTs, int state) throws android.os.RemoteException;

    String getBookmarkValue(String key) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements ICloudBookmarksService
    {
        /**
         * The Proxy writes this token before the arguments and onTransact checks it with
         * enforceInterface; asInterface also uses it to find a local object, so both sides must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";

        /**
         * Codes must be unique and equal on both sides; the values run from 1 to 10, starting at
         * FIRST_CALL_TRANSACTION, and need not follow the order of declaration.
         */
        static final int TRANSACTION_addBookmark = 0x00000004;
        static final int TRANSACTION_getBookmarkCount = 0x00000008;
        static final int TRANSACTION_updateBookmark = 0x00000005;
        static final int TRANSACTION_removeBookmark = 0x00000007;
        static final int TRANSACTION_isBookmarked = 0x00000003;
        static final int TRANSACTION_containsBookmark = 0x00000006;
        static final int TRANSACTION_syncBookmarks = 0x0000000a;
        static final int TRANSACTION_clearBookmarks = 0x00000002;
        static final int TRANSACTION_setBookmarkTime = 0x00000001;
        static final int TRANSACTION_getBookmarkValue = 0x00000009;

        /**
         * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
         * in the same process return it directly.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is local and
         * implements this interface, and otherwise a Proxy that sends every call through transact.
         */
        public static ICloudBookmarksService asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICloudBookmarksService))) {
                return ((ICloudBookmarksService)iin);
            }
            return new ICloudBookmarksService.Stub.Proxy(obj);
        }

        /**
         * Returns whatever has been stored in Proxy.defaultImpl, which is null until something
         * assigns it.
         */
        public static ICloudBookmarksService getDefaultImpl()
        {
            return Stub.Proxy.defaultImpl;
        }

        @Override public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns true for each code handled here; any other code goes to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Answers the standard interface query with the descriptor, without checking a
                // token because the caller sends none.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_setBookmarkTime:
                {
                    // enforceInterface throws a SecurityException when the token differs from
                    // DESCRIPTOR, so no argument is read for a call meant for another interface.
                    data.enforceInterface(descriptor);
                    int issueId = data.readInt();
                    int pageNo = data.readInt();
                    long dateTs = data.readLong();
                    // The read order int, int, long, int must match the write order in
                    // Proxy.setBookmarkTime, or every value is shifted.
                    int state = data.readInt();
                    this.setBookmarkTime(issueId, pageNo, dateTs, state);
                    // The no-exception marker goes before any result because the Proxy calls
                    // readException before reading a value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearBookmarks:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.clearBookmarks(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBookmarked:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = this.isBookmarked(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans travel as 1 or 0; the Proxy reads any nonzero int as true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_addBookmark:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    // A null name written by the Proxy comes back as null here.
                    _arg2 = data.readString();
                    this.addBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateBookmark:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    this.updateBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_containsBookmark:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    boolean _result = this.containsBookmark(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_removeBookmark:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.removeBookmark(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBookmarkCount:
                {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    // The int result is written after the marker so the Proxy's readInt gets the
                    // count itself.
                    int _result = this.getBookmarkCount(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getBookmarkValue:
                {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.getBookmarkValue(_arg0);
                    reply.writeNoException();
                    // A null result is written and read back as null on the caller's side.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_syncBookmarks:
                {
                    data.enforceInterface(descriptor);
                    this.syncBookmarks();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes are left to the Binder base class, which returns false for them.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used only in processes other than the Stub's; asBinder returns the remote binder instead
         * of this object.
         */
        private static class Proxy implements ICloudBookmarksService
        {
            private android.os.IBinder remote;
            /**
             * Public and static, so one fallback object serves every Proxy in the process.
             */
            public static ICloudBookmarksService defaultImpl;

            Proxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }

            @Override public android.os.IBinder asBinder()
            {
                return remote;
            }

            /**
             * Every Proxy method follows this pattern: obtain two pooled parcels, write the token
             * and the arguments in the order onTransact reads them, call transact with flags 0 so
             * the call waits for a reply, then check for a remote exception.
             */
            @Override public void setBookmarkTime(int issueId, int pageNo, long dateTs, int state) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    data.writeInt(pageNo);
                    // The timestamp goes as a long between the two ints and the state, matching
                    // the reads in onTransact.
                    data.writeLong(dateTs);
                    data.writeInt(state);
                    boolean _status = remote.transact(Stub.TRANSACTION_setBookmarkTime, data, reply, 0);
                    // transact returns false when the remote side did not handle the code; the
                    // default implementation, when set, is then called and the reply is not read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setBookmarkTime(issueId, pageNo, dateTs, state);
                        return;
                    }
                    // Rethrows an exception that the remote side wrote into the reply instead of
                    // the no-exception marker.
                    reply.readException();
                }
                finally {
                    // The finally block returns both parcels to the pool on every path, including
                    // the fallback return and a thrown exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void clearBookmarks(int issueId, int pageCount) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    data.writeInt(pageCount);
                    boolean _status = remote.transact(Stub.TRANSACTION_clearBookmarks, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().clearBookmarks(issueId, pageCount);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public boolean isBookmarked(int issueId, int pageNo) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    data.writeInt(pageNo);
                    boolean _status = remote.transact(Stub.TRANSACTION_isBookmarked, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isBookmarked(issueId, pageNo);
                    }
                    reply.readException();
                    // Reads the int written by onTransact and turns any nonzero value into true.
                    _result = (0!=reply.readInt());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override public void addBookmark(int issueId, int pageNo, String name) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    data.writeInt(pageNo);
                    // writeString accepts null, which onTransact reads back as null.
                    data.writeString(name);
                    boolean _status = remote.transact(Stub.TRANSACTION_addBookmark, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().addBookmark(issueId, pageNo, name);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void updateBookmark(int issueId, int pageNo, String name) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    data.writeInt(pageNo);
                    data.writeString(name);
                    boolean _status = remote.transact(Stub.TRANSACTION_updateBookmark, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updateBookmark(issueId, pageNo, name);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public boolean containsBookmark(int issueId, int pageNo, String name) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    data.writeInt(pageNo);
                    data.writeString(name);
                    boolean _status = remote.transact(Stub.TRANSACTION_containsBookmark, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().containsBookmark(issueId, pageNo, name);
                    }
                    reply.readException();
                    // Same boolean decoding as isBookmarked.
                    _result = (0!=reply.readInt());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override public void removeBookmark(int issueId, int pageNo) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    data.writeInt(pageNo);
                    boolean _status = remote.transact(Stub.TRANSACTION_removeBookmark, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().removeBookmark(issueId, pageNo);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public int getBookmarkCount(int issueId) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(issueId);
                    boolean _status = remote.transact(Stub.TRANSACTION_getBookmarkCount, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getBookmarkCount(issueId);
                    }
                    reply.readException();
                    // The count is read only after readException, because the marker comes first
                    // in the reply.
                    _result = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override public String getBookmarkValue(String key) throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean _status = remote.transact(Stub.TRANSACTION_getBookmarkValue, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getBookmarkValue(key);
                    }
                    reply.readException();
                    // May be null when the implementation returned null.
                    _result = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override public void syncBookmarks() throws android.os.RemoteException
            {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the call still waits for the reply so a remote
                    // exception reaches the caller.
                    boolean _status = remote.transact(Stub.TRANSACTION_syncBookmarks, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().syncBookmarks();
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
