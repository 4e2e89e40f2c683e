/*
 * Covers the printing and device methods of PrinterBridge as the page reaches them through
 * GarmevexPrint. Each test starts a fresh activity, attaching the service to the nyx buffer only
 * when it asks for it. It then prints or probes over loopback TCP, a registered USB device, the
 * socket shadow, or Robolectric's Bluetooth shadows. The received bytes are compared with EscPos
 * output, or log lines tagged GarmevexPrint are checked. @Config installs both shadows from
 * Dispositivos, and @Before clears their static state and the log so that each test starts empty.
 */
package net.garmevex.tpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/** Impresión y dispositivos desde la página, por el bridge "GarmevexPrint" de MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Dispositivos.ImpresoraUsb.class, Dispositivos.ImpresoraLandi.class})
public class PrinterBridgeTest {

    // Two units at 1.8 give an importe of 3.6, which is why print sends a total of 3.6 and
    // ticket() rebuilds the same bytes for comparison.
    private static final String LINEAS = "[{\"cantidad\":2,\"nombre\":\"Caña\",\"precio\":1.8}]";
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    // This buffer only receives data when arrancar(true) attached the service; tests that never do
    // so expect it to stay empty.
    private final ByteArrayOutputStream nyx = new ByteArrayOutputStream();
    private MainActivity activity;
    private PrinterBridge bridge;

    @Before
    public void limpiar() {
        Dispositivos.ImpresoraUsb.reset();
        Dispositivos.ImpresoraLandi.reset();
        ShadowLog.clear();
    }

    // conNyx has to run before the activity starts, because onCreate binds the service.
    private void arrancar(boolean conNyx) {
        if (conNyx) Tpv.conNyx(nyx);
        activity = Tpv.arrancar();
        bridge = Tpv.bridge(activity, "GarmevexPrint");
    }

    // The bytes are compared with ticket(), so tipo "tickets" produces ticket output. The extra
    // text is spliced in before the closing brace to add fields such as port.
    private void print(String ip, String extra) throws Exception {
        bridge.print("{\"ip\":\"" + ip + "\",\"tipo\":\"tickets\",\"mesa\":\"4\",\"sala\":\"Barra\","
            + "\"total\":3.6,\"forma_pago\":\"Efectivo\",\"lineas\":" + LINEAS + extra + "}");
        Tpv.esperar(bridge);
    }

    private static byte[] ticket() throws Exception {
        return EscPos.ticket("4", "Barra", new JSONArray(LINEAS), 3.6, "Efectivo");
    }

    private static boolean enLog(String texto) {
        // Matches substrings of the messages logged under the GarmevexPrint tag.
        return ShadowLog.getLogsForTag("GarmevexPrint").stream().anyMatch(l -> l.msg.contains(texto));
    }

    private static BluetoothDevice impresoraBt(String nombre, boolean encendido) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(d).setName(nombre);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(encendido);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(d));
        return d;
    }

    private static byte[] recibidoBt(BluetoothDevice d) throws Exception {
        // Robolectric's RFCOMM socket shadow exposes what was written as an input stream, and
        // available() reads every byte queued so far.
        InputStream sink = shadowOf(d.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        byte[] b = sink.readNBytes(sink.available());
        ShadowBluetoothDevice.reset();   // el socket de Robolectric es uno solo y queda cerrado
        return b;
    }

    @Test
    public void printComandaLlegaALaImpresoraDeRed() throws Exception {
        arrancar(false);
        ServerSocket ss = Dispositivos.servidor();
        Future<byte[]> recibido = Dispositivos.impresoraRed(ss);
        bridge.print(new JSONObject().put("ip", "localhost").put("port", ss.getLocalPort()).put("tipo", "cocina")
            .put("mesa", "4").put("sala", "Barra").put("camarero", "Luis").put("lineas", new JSONArray(LINEAS)).toString());
        // No waiting is needed here: the future only completes when the bridge closes its
        // connection, and it gives up after ten seconds.
        assertArrayEquals(EscPos.comanda("cocina", "4", "Barra", new JSONArray(LINEAS), "Luis"),
            recibido.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void printRawEnviaLosBytesTalCual() throws Exception {
        arrancar(false);
        byte[] datos = {0x1B, 0x40, 'h', 'o', 'l', 'a', 0x1D, 0x56, 0};
        ServerSocket ss = Dispositivos.servidor();
        Future<byte[]> recibido = Dispositivos.impresoraRed(ss);
        bridge.printRaw("localhost", ss.getLocalPort(), Base64.encodeToString(datos, Base64.DEFAULT));
        assertArrayEquals(datos, recibido.get(10, TimeUnit.SECONDS));

        Dispositivos.usb(UsbConstants.USB_CLASS_PRINTER, true);
        // The "usb" route with port 0 uses the printer registered just above with permission
        // granted.
        bridge.printRaw("usb", 0, Base64.encodeToString(datos, Base64.DEFAULT));
        Tpv.esperar(bridge);
        assertArrayEquals(datos, Dispositivos.ImpresoraUsb.recibido.toByteArray());
    }

    @Test
    public void imprimirTextoPorUsbYConNyxPorElServicio() throws Exception {
        arrancar(false);
        // A vendor-specific device is still used for imprimirTexto. Comparing as UTF-8 shows that
        // the text is sent in that encoding, so "ñ" arrives as two bytes.
        Dispositivos.usb(UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        bridge.imprimirTexto("Señal");
        Tpv.esperar(bridge);
        assertEquals("Señal", Dispositivos.ImpresoraUsb.recibido.toString("UTF-8"));

        // Starting again with the service attached sends the same text to the nyx buffer instead.
        arrancar(true);
        bridge.imprimirTexto("Cierre de caja");
        Tpv.esperar(bridge);
        assertEquals("Cierre de caja", nyx.toString("UTF-8"));
    }

    @Test
    public void testConexionSegunLaRuta() throws Exception {
        arrancar(false);
        try (ServerSocket ss = Dispositivos.servidor()) {
            // A listening port counts as reachable. Once that server is closed, the same check
            // against its port returns false.
            assertTrue(bridge.testConexion("localhost", ss.getLocalPort()));
        }
        ServerSocket cerrado = Dispositivos.servidor();
        cerrado.close();
        assertFalse(bridge.testConexion("localhost", cerrado.getLocalPort()));
        // With no USB device registered and no service bound, both "usb" and "integrada" report
        // false.
        assertFalse(bridge.testConexion("usb", 0));
        assertFalse(bridge.testConexion("integrada", 0));
        // The "landi" route connects to LANDI_SOCKET_NAME. When presente is false the shadow
        // refuses, so the same call returns false.
        assertTrue(bridge.testConexion("landi", 0));
        assertEquals(PrinterBridge.LANDI_SOCKET_NAME, Dispositivos.ImpresoraLandi.nombre);
        Dispositivos.ImpresoraLandi.presente = false;
        assertFalse(bridge.testConexion("landi", 0));
        Dispositivos.usb(UsbConstants.USB_CLASS_PRINTER, false);
        // An empty route returns true once a USB printer exists, even though permission was not
        // granted.
        assertTrue(bridge.testConexion("", 0));
    }

    @Test
    public void abrirCajonLandiEnviaElPulso() {
        arrancar(false);
        bridge.abrirCajonLandi();
        // The expected bytes are LandiCashBox's pulse, written unchanged to the socket.
        assertArrayEquals(new byte[]{0x1B, 0x70, 0, 25, (byte) 250}, Dispositivos.ImpresoraLandi.recibido.toByteArray());
        assertFalse(PrinterBridge.LANDI_SOCKET_NAME.isEmpty());
        assertEquals(PrinterBridge.LANDI_SOCKET_NAME, Dispositivos.ImpresoraLandi.nombre);
    }

    @Test
    public void usbListaPermisosConexionYDesconexion() throws Exception {
        arrancar(false);
        assertEquals("[]", bridge.listUsbDevices());
        UsbDevice d = Dispositivos.usb(UsbConstants.USB_CLASS_PRINTER, false);
        JSONObject o = new JSONArray(bridge.listUsbDevices()).getJSONObject(0);
        assertEquals(0x0416, o.getInt("vendorId"));
        assertEquals("Termica 58", o.getString("product"));
        assertTrue(o.getBoolean("isPrinter"));
        int id = o.getInt("deviceId");
        assertFalse(bridge.hasUsbPermission(id));
        // requestUsbPermission returns false while permission is not granted, and an unknown id
        // (id + 1) is false for both checks.
        assertFalse(bridge.requestUsbPermission(id));
        assertFalse(bridge.requestUsbPermission(id + 1));
        assertFalse(bridge.hasUsbPermission(id + 1));
        UsbManager um = (UsbManager) activity.getSystemService(UsbManager.class);
        shadowOf(um).addOrUpdateUsbDevice(d, true);
        assertTrue(bridge.hasUsbPermission(id));
        assertTrue(bridge.requestUsbPermission(id));

        // Delivering a USB attach intent to the activity leads to the reconnectUsb log line. The
        // detach broadcast is checked through the UsbDetachReceiver tag once the main looper has
        // run.
        activity.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(enLog("reconnectUsb: impresora encontrada"));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowLog.getLogsForTag("UsbDetachReceiver").isEmpty());
    }

    @Test
    public void bluetoothListaYAppNativa() throws Exception {
        arrancar(false);
        // With Bluetooth off, the paired printer is not listed. With Bluetooth on, the list gives
        // its name and MAC.
        assertTrue(bridge.isNativeApp());
        impresoraBt("Printer 58", false);
        assertEquals("[]", bridge.listBluetoothDevices());
        impresoraBt("Printer 58", true);
        assertEquals("[{\"name\":\"Printer 58\",\"mac\":\"" + MAC + "\"}]", bridge.listBluetoothDevices());
    }

    @Test
    public void rutasDeImpresionSinNyx() throws Exception {
        arrancar(false);
        print("integrada", "");
        // Without permission, the usb route sends nothing and logs a pending permission. After the
        // device is granted, the empty route prints the ticket over USB.
        Dispositivos.usb(UsbConstants.USB_CLASS_PRINTER, false);
        print("usb", "");
        assertEquals(0, Dispositivos.ImpresoraUsb.recibido.size());
        assertTrue(enLog("Permiso USB pendiente"));
        Dispositivos.usb(UsbConstants.USB_CLASS_PRINTER, true);
        print("", "");
        assertArrayEquals(ticket(), Dispositivos.ImpresoraUsb.recibido.toByteArray());

        print("landi", "");
        assertArrayEquals(ticket(), Dispositivos.ImpresoraLandi.recibido.toByteArray());

        // Both an explicit bt: address and bt:auto reach the paired device. recibidoBt resets the
        // shadow between the two prints.
        BluetoothDevice bt = impresoraBt("POS Printer", true);
        print("bt:" + MAC, "");
        assertArrayEquals(ticket(), recibidoBt(bt));
        print("bt:auto", "");
        assertArrayEquals(ticket(), recibidoBt(bt));
        // The nyx buffer stays empty because no service was bound in this test.
        assertEquals(0, nyx.size());
    }

    @Test
    public void conNyxIntegradaYUsbVanAlServicio() throws Exception {
        // With the service bound, both "integrada" and "usb" go to it, even while a permitted USB
        // printer is attached.
        arrancar(true);
        print("integrada", "");
        assertArrayEquals(ticket(), nyx.toByteArray());
        nyx.reset();
        Dispositivos.usb(UsbConstants.USB_CLASS_PRINTER, true);
        print("usb", "");
        assertArrayEquals(ticket(), nyx.toByteArray());
        assertEquals(0, Dispositivos.ImpresoraUsb.recibido.size());
    }

    @Test
    public void erroresDeImpresion() throws Exception {
        arrancar(false);
        // Each failure is only logged: no USB device, Bluetooth disabled, and a refused TCP
        // connection whose exception message appears in the log.
        print("usb", "");
        assertTrue(enLog("No hay impresora USB conectada"));
        impresoraBt("Printer", false);
        print("bt:auto", "");
        assertTrue(enLog("BT desactivado"));
        ServerSocket cerrado = Dispositivos.servidor();
        cerrado.close();
        print("localhost", ",\"port\":" + cerrado.getLocalPort());
        assertTrue(enLog("Error impresión"));
        assertTrue(enLog("Connection refused"));
    }
}
