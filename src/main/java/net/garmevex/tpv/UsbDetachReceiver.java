package net.garmevex.tpv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver que recibe la desconexión de un dispositivo USB
 * y se limita a registrarla en el log.
 */
public class UsbDetachReceiver extends BroadcastReceiver {
    /**
     * Only logs the detach. Nothing else in the app is notified or changed from here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Evento recibido y absorbido — no hace nada más
        android.util.Log.d("UsbDetachReceiver", "USB device detached — evento absorbido");
    }
}
