// Stand-in: interfaz AIDL del servicio de impresión Nyx de los terminales (ningún registro la sirve).
// Sólo los miembros que llama PrinterBridge; el servicio real lo da el dispositivo al enlazarlo.
package net.nyx.printerservice.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {

    void printEscposData(byte[] data) throws RemoteException;

    void printEndAutoOut() throws RemoteException;

    /** Binder local del servicio: asInterface devuelve la interfaz que registra. */
    abstract class Stub extends Binder implements IPrinterService {
        private static final String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPrinterService ? (IPrinterService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
