/*
 * Test doubles for the printer routes. One is a loopback TCP server that captures the bytes of a
 * single connection. Another registers a USB device with one bulk OUT endpoint in Robolectric's
 * UsbManager. The last two are Robolectric shadows that record what is written to a USB connection
 * and to a LocalSocket. The recorded bytes and flags are static and shared by every instance, so
 * they persist until the matching reset() clears them.
 */
package net.garmevex.tpv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Impresoras de los tests: red en loopback, USB, y shadows del socket Landi y de la conexión USB. */
final class Dispositivos {

    private Dispositivos() {}

    /** Impresora de red: acepta una conexión y devuelve lo que recibe hasta que se cierra. */
    static Future<byte[]> impresoraRed(ServerSocket ss) {
        // The future completes only when the client closes its side, because readAllBytes blocks
        // until end of stream; a caller waits on it with a timeout.
        CompletableFuture<byte[]> recibido = new CompletableFuture<>();
        new Thread(() -> {
            // Try-with-resources closes the server socket after the single accepted client, so
            // each server handles exactly one connection.
            try (ServerSocket s = ss; Socket c = s.accept(); InputStream in = c.getInputStream()) {
                recibido.complete(in.readAllBytes());
            } catch (IOException e) {
                recibido.completeExceptionally(e);
            }
        }).start();
        return recibido;
    }

    static ServerSocket servidor() throws IOException {
        // Port 0 lets the system choose a free port, which callers read back with getLocalPort. A
        // backlog of 1 is enough for one client, and the socket listens only on loopback.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** Conecta un dispositivo USB de la clase dada con un endpoint bulk OUT. */
    static UsbDevice usb(int clase, boolean permiso) {
        // USB_DIR_OUT | 1 is endpoint number 1 in the host-to-device direction, with bulk
        // transfers and a 64-byte maximum packet.
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface itf = new UsbInterface(0, 0, "impresora", clase, 0, 0);
        itf.setEndpoints(new Parcelable[]{out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0, 0);
        cfg.setInterfaces(new Parcelable[]{itf});
        // PrinterBridgeTest reads vendor id 0x0416 and product "Termica 58" back from
        // listUsbDevices. The serial reader returns the same serial that is given to the builder.
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Garmevex",
            "Termica 58", "1.0", new UsbConfiguration[]{cfg}, "SN1", false, false, false, false, false).build(
            new IUsbSerialReader.Stub() { @Override public String getSerial(String paquete) { return "SN1"; } });
        UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The permiso flag sets whether the app holds permission for this device. Calling this
        // again for the same device updates that flag, which is how tests grant permission later.
        shadowOf(um).addOrUpdateUsbDevice(d, permiso);
        return d;
    }

    /** La conexión USB guarda lo que se envía por bulk transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class ImpresoraUsb extends ShadowUsbDeviceConnection {
        /**
         * This buffer is shared by all connections, so writes from several transfers append in
         * order until reset.
         */
        static final ByteArrayOutputStream recibido = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // It records exactly length bytes from offset 0 and reports all of them as sent, so
            // the sender never sees a short transfer.
            recibido.write(buffer, 0, length);
            return length;
        }

        @Resetter
        public static void reset() {
            recibido.reset();
        }
    }

    /** Robolectric no crea LocalSocket: este guarda el nombre y lo escrito, o rechaza si no hay impresora. */
    @Implements(LocalSocket.class)
    public static class ImpresoraLandi {
        static final ByteArrayOutputStream recibido = new ByteArrayOutputStream();
        static String nombre;
        /**
         * Setting presente to false makes connect throw as if nothing were listening; reset
         * restores it to true.
         */
        static boolean presente = true;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            if (!presente) throw new IOException("Connection refused");
            // The address name is stored so that tests can check which socket name the code
            // connected to.
            nombre = endpoint.getName();
        }

        @Implementation
        protected OutputStream getOutputStream() {
            // Every socket returns the same static buffer, so its bytes are checked after the
            // socket is closed; close does nothing here.
            return recibido;
        }

        @Implementation
        protected void close() {}

        @Resetter
        public static void reset() {
            recibido.reset();
            nombre = null;
            presente = true;
        }
    }
}
