package net.garmevex.tpv;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.OutputStream;

/** Cajón portamonedas de los terminales Landi: pulso ESC/POS por el socket de la impresora. */
public final class LandiCashBox {

    private static final String TAG = "LandiCashBox";
    /** ESC p 0 25 250: pulso en el pin 2, 50 ms on / 500 ms off. */
    private static final byte[] PULSO = {0x1B, 0x70, 0x00, 25, (byte) 250};

    private LandiCashBox() {}

    public static void abrir(Context context) {
        LocalSocket sock = new LocalSocket();
        try {
            sock.connect(new LocalSocketAddress(PrinterBridge.LANDI_SOCKET_NAME,
                    LocalSocketAddress.Namespace.ABSTRACT));
            OutputStream out = sock.getOutputStream();
            out.write(PULSO);
            out.flush();
            Log.d(TAG, "Cajón abierto");
        } catch (Exception e) {
            Log.e(TAG, "No se pudo abrir el cajón: " + e.getMessage(), e);
        } finally {
            try { sock.close(); } catch (Exception ignored) {}
        }
    }
}
