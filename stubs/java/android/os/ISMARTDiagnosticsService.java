// Stand-in for the platform's ISMARTDiagnosticsService AIDL interface (android.os addition): only
// saveCameraPlot. No such service runs here, so asInterface(null) is null.
package android.os;

public interface ISMARTDiagnosticsService extends IInterface {
    /** Starts saving camera plots to path; the service answers on the messenger. */
    boolean saveCameraPlot(Messenger messenger, String path) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTDiagnosticsService {
        private static final String DESCRIPTOR = "android.os.ISMARTDiagnosticsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local implementation behind the binder; null for null or any other binder. */
        public static ISMARTDiagnosticsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISMARTDiagnosticsService ? (ISMARTDiagnosticsService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
