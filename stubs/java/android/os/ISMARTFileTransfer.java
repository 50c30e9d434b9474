// Stand-in for the platform's ISMARTFileTransfer AIDL interface (android.os addition): only the
// methods the code calls. No such service runs here, so asInterface(null) is null.
package android.os;

public interface ISMARTFileTransfer extends IInterface {
    boolean isServiceReady() throws RemoteException;

    boolean getRemoteLog(String path, String type) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTFileTransfer {
        private static final String DESCRIPTOR = "android.os.ISMARTFileTransfer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local implementation behind the binder; null for null or any other binder. */
        public static ISMARTFileTransfer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISMARTFileTransfer ? (ISMARTFileTransfer) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
