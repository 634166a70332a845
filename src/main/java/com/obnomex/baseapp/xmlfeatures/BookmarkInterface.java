/*
 * Defines a six-call bookmark service that can be reached across processes through Android's
 * Binder. BookmarkStub is the service side: it takes a transaction code and a parcel, reads the
 * arguments in a fixed order, calls the matching method and writes the boolean back as an int.
 * BookmarkProxy is the client side and writes the same arguments in the same order under the same
 * codes, so the two must change together. asInterface hands back the local object when caller and
 * service share a process, and a proxy otherwise.
 */
package com.obnomex.baseapp.xmlfeatures;

public interface BookmarkInterface extends android.os.IInterface {
    /**
     * Transaction codes follow declaration order: addArticle 1, removeArticle 2, moveArticle 3,
     * isBookmarked 4, isArticleSaved 5, isArticleDeleted 6.
     */
    boolean addArticle(String articleId, int articleIssueId, int articlePage, long time);
    boolean removeArticle(String articleId, int articleIssueId);
    boolean moveArticle(int articleIssueId, int articleIssueId2, String articleId);
    boolean isBookmarked(String articleId);

    boolean isArticleSaved(String id, int issueId);

    boolean isArticleDeleted(String id, int issueId);

    public static abstract class BookmarkStub extends android.os.Binder implements BookmarkInterface {

        /**
         * The interface token that the proxy writes and enforceInterface checks; both sides must
         * use the identical string or calls are rejected.
         */
        private static final String DESCRIPTOR = "com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface";

        public BookmarkStub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into a BookmarkInterface,
         * generating a proxy if needed.
         */
        public static BookmarkInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof BookmarkInterface))) {
                return ((BookmarkInterface) iin);
            }
            // A remote binder, or a local one registered under another descriptor, is wrapped in a
            // new proxy on every call.
            return new BookmarkProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case reads fields in exactly the order the proxy wrote them and answers 1 for
            // true and 0 for false.
            switch (code) {
                // The standard Binder query for the descriptor, answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // Rejects parcels whose interface token does not match DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    int issueId = data.readInt();
                    int page = data.readInt();
                    long time = data.readLong();
                    boolean _result = this.addArticle(id, issueId, page, time);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    int issueId = data.readInt();
                    boolean _result = this.removeArticle(id, issueId);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    // moveArticle sends the two issue ids first and the article id last, unlike
                    // the other calls, and the read order follows that.
                    int issueId1 = data.readInt();
                    int issueId2 = data.readInt();
                    String id = data.readString();
                    boolean _result = this.moveArticle(issueId1, issueId2, id);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    boolean _result = this.isBookmarked(id);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    int issueId = data.readInt();
                    boolean _result = this.isArticleSaved(id, issueId);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    int issueId = data.readInt();
                    boolean _result = this.isArticleDeleted(id, issueId);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class BookmarkProxy implements BookmarkInterface {
            private android.os.IBinder mRemote;

            BookmarkProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            // Creates a request parcel carrying the interface token
            private android.os.Parcel newRequest() {
                android.os.Parcel data = android.os.Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // Sends the request and reads the boolean result; a failed call counts as false
            private boolean call(int code, android.os.Parcel data) {
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous, so the caller blocks until the reply
                    // arrives. Only RemoteException becomes false; an exception that readException
                    // rethrows from the service side propagates. finally still recycles both
                    // parcels, so data must not be used after this call.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (android.os.RemoteException e) {
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addArticle(String articleId, int articleIssueId, int articlePage, long time) {
                // The argument order must match case 1 in onTransact: id, issue id, page, time.
                android.os.Parcel data = newRequest();
                data.writeString(articleId);
                data.writeInt(articleIssueId);
                data.writeInt(articlePage);
                data.writeLong(time);
                return call(1, data);
            }

            @Override
            public boolean removeArticle(String articleId, int articleIssueId) {
                android.os.Parcel data = newRequest();
                data.writeString(articleId);
                data.writeInt(articleIssueId);
                return call(2, data);
            }

            @Override
            public boolean moveArticle(int articleIssueId, int articleIssueId2, String articleId) {
                android.os.Parcel data = newRequest();
                data.writeInt(articleIssueId);
                data.writeInt(articleIssueId2);
                data.writeString(articleId);
                return call(3, data);
            }

            @Override
            public boolean isBookmarked(String articleId) {
                android.os.Parcel data = newRequest();
                data.writeString(articleId);
                return call(4, data);
            }

            @Override
            public boolean isArticleSaved(String id, int issueId) {
                // Same layout as isArticleDeleted, id then issue id; only the code tells the two
                // apart.
                android.os.Parcel data = newRequest();
                data.writeString(id);
                data.writeInt(issueId);
                return call(5, data);
            }

            @Override
            public boolean isArticleDeleted(String id, int issueId) {
                android.os.Parcel data = newRequest();
                data.writeString(id);
                data.writeInt(issueId);
                return call(6, data);
            }

        }

    }
}
