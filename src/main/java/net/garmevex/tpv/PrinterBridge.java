/*
 * Exposes printing, USB and Bluetooth discovery, and card-payment calls to a WebView page through
 * @JavascriptInterface methods. Print jobs arrive as JSON or Base64, are turned into ESC/POS bytes
 * by EscPos when needed, and are routed by the ip string to a Bluetooth SPP socket, a local
 * abstract socket, the bound printer service, raw USB bulk transfers or a TCP socket. The print
 * entry points return at once and do their work on a shared cached thread pool, so their failures
 * only reach the log. The printer-service binder arrives asynchronously after bindNyxPrinter and
 * lives in a volatile field that senders read once into a local; the USB, local-socket and
 * Bluetooth senders share this object's monitor, while TCP sends lock per ip:port. The payment
 * calls frame requests for a card terminal over TCP, or pass a token fetched over HTTP to an
 * external payment app and report back through window._moneiNfcResult.
 */
package net.garmevex.tpv;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nyx.printerservice.print.IPrinterService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PrinterBridge — multi-protocolo.
 *
 * Rutea por ip:
 *   "landi"     → LocalSocket abstracto (Landi)
 *   "integrada" → servicio de impresión Nyx
 *   ""/"usb"    → USB bulk transfer directo
 *   IP          → TCP socket RAW (impresoras de red)
 */
public class PrinterBridge {

    private static final String TAG = "GarmevexPrint";


    /**
     * Name in the abstract local-socket namespace, so it has no file on disk; both testConexion
     * and enviarPorLandi connect to it.
     */
    static final String LANDI_SOCKET_NAME = "nyx_printer";
    /**
     * Overall deadline in milliseconds for leerRespuesta; it is checked only between reads, so one
     * blocking read can run past it.
     */
    private static final int    P400_READ_TIMEOUT     = 90000; // 90s total lectura
    /**
     * Connect timeout in milliseconds for each port tried by conectarP400; with four ports, a
     * terminal that never answers costs about 12 s.
     */
    private static final int    P400_CONNECT_TIMEOUT  = 3000;

    private final Context context;
    /**
     * A cached pool creates threads on demand, so a job already running on it can submit the
     * socket write in enviarPorRed and wait on it without starving itself.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public PrinterBridge(Context context) {
        this.context = context;
    }

    // ── Nyx (Landi) printer service ──────────────────────────────────────────

    private volatile IPrinterService nyxPrinterService;

    /**
     * Fills and clears nyxPrinterService as the binding comes and goes; until onServiceConnected
     * runs, every route that checks the field treats the service as absent.
     */
    private ServiceConnection nyxConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface wraps the raw binder in the generated proxy, so later calls become IPC
            // calls and can throw RemoteException.
            nyxPrinterService = IPrinterService.Stub.asInterface(binder);
            Log.d(TAG, "Nyx printer service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes later jobs fall back to raw USB or skip the "integrada"
            // route instead of calling a dead binder.
            nyxPrinterService = null;
            Log.d(TAG, "Nyx printer service disconnected");
        }
    };

    /**
     * Binding is asynchronous: this returns before the service is connected, so a print sent right
     * after may still see a null service.
     */
    public void bindNyxPrinter() {
        try {
            android.content.Intent intent = new android.content.Intent();
            intent.setPackage("net.nyx.printerservice");
            intent.setAction("net.nyx.printerservice.IPrinterService");
            // The intent names both package and action, as bindService requires for an explicit
            // intent; BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(intent, nyxConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "bindNyxPrinter: " + e.getMessage());
        }
    }

    /**
     * unbindService throws IllegalArgumentException when nothing is bound, and that is caught
     * here, so calling this twice or before binding only logs a warning.
     */
    public void unbindNyxPrinter() {
        try {
            context.unbindService(nyxConnection);
        } catch (Exception e) {
            Log.w(TAG, "unbindNyxPrinter: " + e.getMessage());
        }
    }

    // ── JavaScript interface ──────────────────────────────────────────────────

    @android.webkit.JavascriptInterface
    public void print(String trabajoJson) {
        // Parses the job and sends it on a pool thread, so the JS call returns at once and the
        // page never learns whether printing worked.
        executor.execute(() -> {
            try {
                JSONObject job = new JSONObject(trabajoJson);
                String ip = job.optString("ip", "");
                // Defaults when a key is missing: port 9100, tipo "tickets" (which becomes a
                // ticket), empty mesa/sala, total 0; lineas is null if absent.
                int port = job.optInt("port", 9100);
                String tipo = job.optString("tipo", "tickets");
                JSONArray lineas = job.optJSONArray("lineas");
                String mesa = job.optString("mesa", "");
                String sala = job.optString("sala", "");
                double total = job.optDouble("total", 0);
                String fp = job.optString("forma_pago", "");
                String cam = job.optString("camarero", "");

                // Only "cocina" and "bebidas" build a kitchen/bar order; any other tipo, including
                // unknown ones, builds a sales ticket with total and payment method.
                boolean esComanda = tipo.equals("cocina") || tipo.equals("bebidas");
                byte[] data = esComanda
                    ? EscPos.comanda(tipo, mesa, sala, lineas, cam)
                    : EscPos.ticket(mesa, sala, lineas, total, fp);

                // The "bt:" prefix carries the device address, e.g. "bt:AA:BB:CC:DD:EE:FF" becomes
                // "AA:BB:CC:DD:EE:FF"; "bt:auto" picks a bonded device by name.
                if (ip != null && ip.startsWith("bt:")) {
                    // Impresora Bluetooth Classic SPP — impresoras térmicas/ESC-POS
                    enviarPorBluetoothSPP(ip.substring(3), data);
                } else if ("landi".equalsIgnoreCase(ip)) {
                    enviarPorLandi(data);
                } else if ("" .equals(ip) || "usb".equalsIgnoreCase(ip) || "integrada".equalsIgnoreCase(ip)) {
                    // integrada = servicio Nyx on-device; sin servicio enlazado no se imprime
                    IPrinterService nyx = nyxPrinterService;
                    // The volatile field is read once into nyx, so a disconnect between the null
                    // check and the calls cannot turn it into a NullPointerException; with
                    // "integrada" and no service, nothing is sent and only the log line below
                    // appears.
                    if ("integrada".equalsIgnoreCase(ip) && nyx != null) {
                        nyx.printEscposData(data);
                        nyx.printEndAutoOut();
                        android.util.Log.d(TAG, "" + data.length + " bytes");
                    } else if (!"integrada".equalsIgnoreCase(ip)) {
                        // enviarPorUsb itself tries the bound service before raw USB, so "" and
                        // "usb" also print through the service whenever it is connected.
                        enviarPorUsb(data);
                    }
                } else {
                    // Any other ip string is taken as a network host and goes through the
                    // per-printer lock and write timeout in enviarPorRed.
                    enviarPorRed(ip, port, data);
                }
                Log.d(TAG, "print() ip=" + ip + " port=" + port + " tipo=" + tipo + "" + (nyxPrinterService != null));
            } catch (Exception e) {
                // JSON errors, unknown hosts, USB permission requests and service failures all end
                // here and are only logged.
                Log.e(TAG, "Error impresión: " + e.getMessage(), e);
            }
        });
    }

    // ── Impresión directa byte[] en Base64 (sin re-formatear) ─────────────────
    @android.webkit.JavascriptInterface
    public void printRaw(String ip, int port, String base64Data) {
        // Sends bytes already built by the page, without EscPos; routing matches print except that
        // the "integrada" test is combined with the service check in one branch.
        executor.execute(() -> {
            try {
                // Base64.DEFAULT accepts line breaks in the input; malformed Base64 throws
                // IllegalArgumentException, which the catch below logs.
                byte[] data = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                Log.d(TAG, "printRaw ip=" + ip + " port=" + port + " bytes=" + data.length + "" + (nyxPrinterService != null));
                IPrinterService nyx = nyxPrinterService;
                if (ip != null && ip.startsWith("bt:")) {
                    enviarPorBluetoothSPP(ip.substring(3), data);
                } else if ("landi".equalsIgnoreCase(ip)) {
                    enviarPorLandi(data);
                } else if ("integrada".equalsIgnoreCase(ip) && nyx != null) {
                    nyx.printEscposData(data);
                    nyx.printEndAutoOut();
                } else if ("".equals(ip) || "usb".equalsIgnoreCase(ip)) {
                    enviarPorUsb(data);
                } else {
                    // try-with-resources closes the socket after the whole buffer is written and
                    // flushed, even if the write throws.
                    try (java.net.Socket s = new java.net.Socket(ip, port)) {
                        s.getOutputStream().write(data);
                        s.getOutputStream().flush();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "printRaw error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Runs on the JavaScript bridge thread, not the pool, so the TCP probe can block the caller
     * for up to its 3 s connect timeout; every failure returns false.
     */
    @android.webkit.JavascriptInterface
    public boolean testConexion(String ip, int port) {
        if ("landi".equalsIgnoreCase(ip)) {
            try {
                android.net.LocalSocket sock = new android.net.LocalSocket();
                sock.connect(new android.net.LocalSocketAddress(LANDI_SOCKET_NAME, android.net.LocalSocketAddress.Namespace.ABSTRACT));
                sock.close();
                return true;
            } catch (Exception e) { return false; }
        }
        // integrada: true solo si nyxPrinterService está enlazado
        if ("integrada".equalsIgnoreCase(ip)) return nyxPrinterService != null;
        // True whenever findUsbPrinter returns a device, and its fallback returns any attached
        // device, so this does not prove the device is a printer or that permission is granted.
        if ("" .equals(ip) || "usb".equalsIgnoreCase(ip)) return findUsbPrinter() != null;
        try {
            java.net.Socket sock = new java.net.Socket();
            // Only checks that the port accepts a connection; no bytes are sent.
            sock.connect(new java.net.InetSocketAddress(ip, port), 3000);
            sock.close();
            return true;
        } catch (Exception e) { return false; }
    }

    // ── Cajón Landi ───────────────────────────────────────────────────────────

    @android.webkit.JavascriptInterface
    public void abrirCajonLandi() {
        // Delegates to LandiCashBox on the calling thread with this bridge's context.
        LandiCashBox.abrir(context);
    }

    // ── USB printer auto-detection ────────────────────────────────────────────

    /** Lista todos los dispositivos USB, marcando como impresora los de clase 7 o 255 */
    @android.webkit.JavascriptInterface
    public String listUsbDevices() {
        // Returns a JSON array string with one object per attached device, for example
        // [{"name":"/dev/bus/usb/001/002","vendorId":1234,...,"isPrinter":true}], and "[]" on any
        // error.
        try {
            android.hardware.usb.UsbManager um =
                (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
            java.util.HashMap<String, android.hardware.usb.UsbDevice> devices = um.getDeviceList();
            org.json.JSONArray arr = new org.json.JSONArray();
            for (android.hardware.usb.UsbDevice d : devices.values()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("name", d.getDeviceName());
                o.put("vendorId", d.getVendorId());
                o.put("productId", d.getProductId());
                o.put("deviceId", d.getDeviceId());
                // getManufacturerName and getProductName can return null, and org.json's put with
                // a null value removes the key, so those fields may be missing from an entry.
                o.put("manufacturer", d.getManufacturerName());
                o.put("product", d.getProductName());
                boolean isPrinter = false;
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    int cls = d.getInterface(i).getInterfaceClass();
                    // Same class test as findUsbPrinter: one interface of class 7 or 255 marks the
                    // whole device as a printer.
                    if (cls == UsbConstants.USB_CLASS_PRINTER || cls == UsbConstants.USB_CLASS_VENDOR_SPEC) { isPrinter = true; break; }
                }
                o.put("isPrinter", isPrinter);
                arr.put(o);
            }
            return arr.toString();
        } catch (Exception e) {
            Log.e(TAG, "listUsbDevices error: " + e.getMessage(), e);
            return "[]";
        }
    }

    /** Solicita permiso USB para el dispositivo con el deviceId dado */
    @android.webkit.JavascriptInterface
    public boolean requestUsbPermission(int deviceId) {
        // true means permission is already held; false means either a system dialog was just shown
        // or no device has that id, so the page must check hasUsbPermission later to tell them
        // apart.
        try {
            android.hardware.usb.UsbManager um =
                (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
            java.util.HashMap<String, android.hardware.usb.UsbDevice> devices = um.getDeviceList();
            for (android.hardware.usb.UsbDevice d : devices.values()) {
                if (d.getDeviceId() == deviceId) {
                    // Returning before requestPermission avoids showing the dialog again for a
                    // device that is already allowed.
                    if (um.hasPermission(d)) return true;
                    android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(
                        context, 0, new android.content.Intent(ACTION_USB_PERMISSION), 0);
                    um.requestPermission(d, pi);
                    // The user's answer is delivered only as a broadcast with
                    // ACTION_USB_PERMISSION, which nothing in this class receives.
                    return false; // pendiente — el usuario acepta en diálogo
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "requestUsbPermission error: " + e.getMessage(), e);
        }
        return false;
    }

    /** Comprueba si ya se tiene permiso USB para el dispositivo */
    @android.webkit.JavascriptInterface
    public boolean hasUsbPermission(int deviceId) {
        // Exceptions are swallowed and an unknown deviceId gives false, so false does not
        // distinguish "denied" from "not attached".
        try {
            android.hardware.usb.UsbManager um =
                (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
            java.util.HashMap<String, android.hardware.usb.UsbDevice> devices = um.getDeviceList();
            for (android.hardware.usb.UsbDevice d : devices.values()) {
                if (d.getDeviceId() == deviceId) return um.hasPermission(d);
            }
        } catch (Exception e) {}
        return false;
    }

    /** Busca una impresora USB conectada (clase 7 = printer) o el primer dispositivo disponible */
    private android.hardware.usb.UsbDevice findUsbPrinter() {
        // Returns the first device with a printer-class or vendor-specific interface, else any
        // attached device, else null.
        android.hardware.usb.UsbManager um =
            (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
        java.util.HashMap<String, android.hardware.usb.UsbDevice> devices = um.getDeviceList();
        // getDeviceList returns a HashMap, so "first" follows hash order, not plug-in order, when
        // several devices qualify.
        for (android.hardware.usb.UsbDevice d : devices.values()) {
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                android.hardware.usb.UsbInterface iface = d.getInterface(i);
                int cls = iface.getInterfaceClass();
                // 7 = USB Printer Class, 255 = Vendor Specific (común en impresoras térmicas baratas)
                if (cls == android.hardware.usb.UsbConstants.USB_CLASS_PRINTER ||
                    cls == android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    return d;
                }
            }
        }
        // Fallback: primer dispositivo USB conectado (cualquier dispositivo)
        if (!um.getDeviceList().isEmpty())
            return um.getDeviceList().values().iterator().next();
        return null;
    }

    // ── Send ESC/POS bytes (Nyx si está enlazado, si no USB bulk transfer) ───
    private synchronized void enviarPorUsb(byte[] data) throws Exception {
        // Synchronized on this bridge, so USB, local-socket and Bluetooth sends never overlap; a
        // service failure is logged and the raw USB path runs instead.
        IPrinterService nyx = nyxPrinterService;
        if (nyx != null) {
            try {
                nyx.printEscposData(data);
                nyx.printEndAutoOut();
                Log.d(TAG, "enviarPorUsb→Nyx fallback OK — " + data.length + " bytes");
                return;
            } catch (Exception e) {
                // Falling through here means the same bytes may reach the printer twice if the
                // service printed part of the job before throwing.
                Log.w(TAG, "enviarPorUsb→Nyx failed: " + e.getMessage());
            }
        }
        android.hardware.usb.UsbManager um =
            (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);

        android.hardware.usb.UsbDevice device = findUsbPrinter();
        // Thrown when nothing is attached; print and imprimirTexto only log it.
        if (device == null) throw new Exception("No hay impresora USB conectada");

        // Verificar permiso — si no hay, Android mostrará su modal automáticamente
        if (!um.hasPermission(device)) {
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(
                context, 0, new android.content.Intent(ACTION_USB_PERMISSION), 0);
            um.requestPermission(device, pi);
            // The job is dropped rather than queued: after the user accepts the dialog, the page
            // has to send it again.
            throw new Exception("Permiso USB pendiente — reintenta");
        }

        // Buscar endpoint bulk OUT
        android.hardware.usb.UsbInterface usbIface = null;
        android.hardware.usb.UsbEndpoint  endpOut  = null;
        // The labeled break stops at the first bulk OUT endpoint over all interfaces, and that
        // endpoint's interface is the one claimed below.
        outer:
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            android.hardware.usb.UsbInterface iface = device.getInterface(i);
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                android.hardware.usb.UsbEndpoint ep = iface.getEndpoint(e);
                if (ep.getType() == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                    usbIface = iface;
                    endpOut  = ep;
                    break outer;
                }
            }
        }
        if (endpOut == null) throw new Exception("No se encontró endpoint USB de salida");

        // openDevice returns null when the device is gone or permission was revoked between the
        // check above and this call.
        android.hardware.usb.UsbDeviceConnection conn = um.openDevice(device);
        if (conn == null) throw new Exception("No se pudo abrir dispositivo USB");

        try {
            // force=true detaches any kernel driver holding the interface so the bulk transfers
            // can use it.
            conn.claimInterface(usbIface, true);
            // Enviar en bloques de 16 KB
            int blockSize = 16384;
            // Data is sent in slices of at most 16384 bytes; e.g. 40000 bytes go out as 16384,
            // 16384 and 7232, each copied into its own array first.
            for (int off = 0; off < data.length; off += blockSize) {
                int len = Math.min(blockSize, data.length - off);
                byte[] block = new byte[len];
                System.arraycopy(data, off, block, 0, len);
                // Each slice may wait up to 5000 ms; a negative result aborts the rest of the job,
                // but slices already sent stay printed.
                int sent = conn.bulkTransfer(endpOut, block, len, 5000);
                if (sent < 0) throw new Exception("Error USB bulkTransfer: " + sent);
            }
            Log.d(TAG, "USB impresión OK — " + data.length + " bytes");
        } finally {
            // Runs on success and failure, so the interface is released before the connection is
            // closed.
            conn.releaseInterface(usbIface);
            conn.close();
        }
    }

    // ── USB helpers: close/reconnect ─────────────────────────────────────────
    private android.hardware.usb.UsbDeviceConnection usbConnection;
    /**
     * Fields for a longer-lived USB session; the shown code only clears them, in closeUsb.
     */
    private android.hardware.usb.UsbInterface        usbInterface;
    private android.hardware.usb.UsbEndpoint         usbEndpoint;

    /** Cierra la conexión USB activa (si hay) para liberar el dispositivo antes de reconectar */
    public void closeUsb() {
        // Releases the claimed interface before closing, ignores errors from either, and always
        // clears all three fields afterwards.
        try {
            if (usbConnection != null) {
                if (usbInterface != null) usbConnection.releaseInterface(usbInterface);
                usbConnection.close();
            }
        } catch (Exception ignored) {}
        usbConnection = null;
        usbInterface  = null;
        usbEndpoint   = null;
    }

    /** Cierra la conexión USB y vuelve a buscar la impresora, registrando el resultado */
    public void reconnectUsb() {
        // Only logs the result of a new search; it neither opens the device nor asks for
        // permission.
        closeUsb();
        android.hardware.usb.UsbDevice device = findUsbPrinter();
        if (device != null) {
            Log.d(TAG, "reconnectUsb: impresora encontrada — " + device.getProductName() + "" + device.getVendorId());
        } else {
            Log.d(TAG, "reconnectUsb: ninguna impresora USB detectada");
        }
    }

    // ── Landi: LocalSocket abstracto Nyx ─────────────────────────────────────

    private synchronized void enviarPorLandi(byte[] data) throws Exception {
        // Opens a new connection to the abstract socket for every job and closes it in finally; a
        // connect failure propagates to the caller's log.
        android.net.LocalSocket sock = new android.net.LocalSocket();
        try {
            sock.connect(new android.net.LocalSocketAddress(
                    LANDI_SOCKET_NAME,
                    android.net.LocalSocketAddress.Namespace.ABSTRACT));
            OutputStream out = sock.getOutputStream();
            out.write(data);
            out.flush();
            Log.d(TAG, "Landi LocalSocket OK — " + data.length + " bytes");
        } finally {
            // Close errors are ignored so they cannot hide an exception thrown by the write.
            try { sock.close(); } catch (Exception ignored) {}
        }
    }

    // ── Bluetooth Classic SPP ────────────────────────────────────────────────

    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Envía ESC/POS a una impresora Bluetooth Classic via SPP (RFCOMM).
     * @param mac  MAC del dispositivo, o null/"auto" para buscar la primera bonded que contenga "print"/"inner"/"landi"/"pos"
     * @param data bytes ESC/POS
     */
    private synchronized void enviarPorBluetoothSPP(String mac, byte[] data) throws Exception {
        // Synchronized like the USB and local-socket senders, so a long RFCOMM connect also holds
        // back USB jobs from the same bridge.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) throw new Exception("BT sin adaptador");
        if (!bt.isEnabled()) throw new Exception("BT desactivado");

        // Listar bonded para debug y resolución automática
        java.util.Set<BluetoothDevice> bonded = bt.getBondedDevices();
        // The bonded list is read once and used both for logging and for auto-selection below.
        for (BluetoothDevice d : bonded)
            Log.d(TAG, "BT bonded: name=" + d.getName() + " addr=" + d.getAddress());

        BluetoothDevice device = null;
        // A value counts as an address only if it contains ':'; null, "auto" or any string without
        // a colon triggers name matching instead.
        if (mac != null && !"auto".equalsIgnoreCase(mac) && mac.contains(":")) {
            device = bt.getRemoteDevice(mac);
        } else {
            // Buscar primera device bonded que parezca impresora
            for (BluetoothDevice d : bonded) {
                // Matching is on the lower-cased name, so "Thermal PRINTER" matches "print"; null
                // names become empty and match nothing.
                String name = d.getName() == null ? "" : d.getName().toLowerCase();
                if (name.contains("print") || name.contains("inner") || name.contains("landi") || name.contains("pos")) {
                    device = d; break;
                }
            }
            // Si no hay match, usar la primera (asume única impresora)
            if (device == null && bonded.size() == 1) device = bonded.iterator().next();
        }
        // With no name match and more than one bonded device, no guess is made and the job fails
        // here.
        if (device == null) throw new Exception("Impresora BT no encontrada");

        // Discovery still running slows RFCOMM connections, so it is stopped before connecting.
        bt.cancelDiscovery();
        // The UUID is the standard Serial Port Profile id; connect blocks until the link opens or
        // fails.
        BluetoothSocket sock = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            sock.connect();
            OutputStream out = sock.getOutputStream();
            out.write(data);
            out.flush();
            Log.d(TAG, "" + device.getAddress() + "" + data.length + " bytes");
        } finally {
            try { sock.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Lista dispositivos Bluetooth Classic bonded (emparejados) con nombre y MAC.
     * Devuelve JSON: [{"name":"...","mac":"..."}, ...]
     */
    @android.webkit.JavascriptInterface
    public String listBluetoothDevices() {
        // A missing or disabled adapter yields "[]" rather than an error; names default to "" so
        // every entry has both keys.
        try {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt == null || !bt.isEnabled()) return "[]";
            org.json.JSONArray arr = new org.json.JSONArray();
            for (BluetoothDevice d : bt.getBondedDevices()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("name", d.getName() == null ? "" : d.getName());
                o.put("mac", d.getAddress());
                arr.put(o);
            }
            Log.d(TAG, "listBluetoothDevices: " + arr.length() + " bonded");
            return arr.toString();
        } catch (Exception e) {
            Log.e(TAG, "listBluetoothDevices error: " + e.getMessage(), e);
            return "[]";
        }
    }

    // ── TCP/9100 ──────────────────────────────────────────────────────────────

    // Mutex por impresora (ip:port) para evitar doble-print si llegan 2 comandos
    // simultáneos al mismo dispositivo. Distinta impresora = paralelo libre.
    private static final java.util.Map<String, Object> _lockPorImpresora =
            new java.util.concurrent.ConcurrentHashMap<>();
    private Object lockPara(String ip, int port) {
        String k = ip + ":" + port;
        Object lk = _lockPorImpresora.get(k);
        if (lk == null) {
            // Locking on the map itself makes check-and-put atomic; the map is static, so the lock
            // is shared across bridge instances.
            synchronized (_lockPorImpresora) {
                lk = _lockPorImpresora.get(k);
                if (lk == null) { lk = new Object(); _lockPorImpresora.put(k, lk); }
            }
        }
        return lk;
    }

    // Escritura acotada en el tiempo: setSoTimeout 5s + write en executor con
    // espera de 4s. Si vence, se cierra el socket y se lanza IOException.
    private void enviarPorRed(String ip, int port, byte[] data) throws Exception {
        // Jobs to the same ip:port run one after another, while different printers proceed in
        // parallel; waiting for the lock has no timeout.
        synchronized (lockPara(ip, port)) {
            java.net.Socket socket = new java.net.Socket();
            try {
                socket.connect(new java.net.InetSocketAddress(ip, port), 5000);
                socket.setSoTimeout(5000);
                final OutputStream out = socket.getOutputStream();
                // The write runs on another pool thread so this thread can stop waiting after 4 s
                // even if the OS send buffer is full and write blocks.
                java.util.concurrent.Future<?> writeTask = executor.submit(() -> {
                    out.write(data);
                    out.flush();
                    return null;
                });
                try {
                    writeTask.get(4, java.util.concurrent.TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException te) {
                    // Closing the socket first is what unblocks the stuck write; cancel(true)
                    // alone would not interrupt a blocking socket write.
                    try { socket.close(); } catch (Exception ignored) {}
                    writeTask.cancel(true);
                    throw new java.io.IOException("write timeout 4s a " + ip + ":" + port + " - impresora no drena", te);
                }
            } finally {
                // Also runs after the timeout path; closing an already closed Socket has no
                // effect.
                socket.close();
            }
        }
    }

    /**
     * Formats the first len bytes as spaced upper-case hex, e.g. {0x02,0x30,0x30} with len 3 gives
     * "02 30 30"; it stops early at the array end and returns "" for null.
     */
    private String bytesToHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && data != null && i < data.length; i++)
            sb.append(String.format("%02X ", data[i]));
        return sb.toString().trim();
    }

    // ── P400 Redsys TCP ──────────────────────────────────────────────────────
    // Trama: STX, 0x60, campo de 8 bytes, campo de 15 bytes, tid, ETX, BCC

    private byte[] buildRedsysLogon(String port, String mid, String tid) {
        // The first field is left-padded with '0' to 8 characters ("1" becomes "00000001") and mid
        // is right-padded with spaces to 15; longer values are cut to 8 and 15 bytes by the copies
        // below.
        String p = String.format("%8s", port).replace(' ', '0');
        String m = String.format("%-15s", mid);
        byte[] ap = p.getBytes(), am = m.getBytes(), at = tid.getBytes();
        // Frame size is STX and code, 8 + 15 field bytes, tid, ETX and BCC; with tid "123456B"
        // that is 2+8+15+7+2 = 34 bytes, ETX at index 32 and BCC at 33.
        byte[] buf = new byte[2 + 8 + 15 + at.length + 2];
        buf[0] = 0x02; buf[1] = 0x60;
        System.arraycopy(ap, 0, buf, 2, 8);
        System.arraycopy(am, 0, buf, 10, 15);
        System.arraycopy(at, 0, buf, 25, at.length);
        int i = 25 + at.length;
        buf[i] = 0x03;
        // BCC = XOR desde el byte 1 hasta el anterior a ETX
        byte bcc = 0;
        // Unlike buildRedsysCmd and buildRedsysSale, this BCC excludes ETX: it covers index 1
        // through i-1 only.
        for (int j = 1; j < i; j++) bcc ^= buf[j];
        buf[i + 1] = bcc;
        return buf;
    }

    /**
     * Polls every 100 ms for up to 30 s and returns once a burst has arrived and no more bytes are
     * immediately available; an empty array means nothing came in time.
     */
    private byte[] readRedsys(java.net.Socket sock) throws Exception {
        InputStream in = sock.getInputStream();
        byte[] buf = new byte[4096];
        int total = 0;
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                int r = in.read(buf, total, buf.length - total);
                if (r > 0) total += r;
                // A reply split across TCP segments with a pause between them is cut at the first
                // pause; the next read would see the rest.
                if (total > 0 && in.available() == 0) break;
            } else {
                Thread.sleep(100);
            }
        }
        // Copies only the received bytes, so callers can use length to detect "no reply".
        byte[] out = new byte[total];
        System.arraycopy(buf, 0, out, 0, total);
        return out;
    }

    /**
     * Frame is STX, code+data, ETX, BCC, with BCC the XOR of payload and ETX; e.g. code "1", data
     * "2" gives 02 31 32 03 00, since 0x31^0x32^0x03 = 0x00.
     */
    private byte[] buildRedsysCmd(String code, String data) {
        byte[] payload = (code + data).getBytes();
        // Starting the XOR at 0x03 folds ETX into the checksum; STX is never included.
        byte bcc = 0x03;
        for (byte b : payload) bcc ^= b;
        byte[] out = new byte[1 + payload.length + 2];
        out[0] = 0x02;
        System.arraycopy(payload, 0, out, 1, payload.length);
        out[1 + payload.length]     = 0x03;
        out[1 + payload.length + 1] = bcc;
        return out;
    }

    /**
     * Frames the amount string alone with the same STX/ETX/BCC layout as buildRedsysCmd.
     */
    private byte[] buildRedsysSale(String amountCents8) {
        String payload = "" + amountCents8;
        // Worked example: "00001250" gives 02 30 30 30 30 31 32 35 30 03 05; the four '0' bytes
        // cancel out, 0x31^0x32^0x35^0x30 = 0x06, and 0x06^0x03 = 0x05.
        byte bcc = 0x03;
        for (byte b : payload.getBytes()) bcc ^= b;
        byte[] raw = payload.getBytes();
        byte[] out = new byte[1 + raw.length + 2];
        out[0] = 0x02;
        System.arraycopy(raw, 0, out, 1, raw.length);
        out[1 + raw.length]     = 0x03;
        out[1 + raw.length + 1] = bcc;
        return out;
    }

    // ── P400 USB ─────────────────────────────────────────────────────────────

    private UsbDevice findP400() {
        // First pass matches on product name, manufacturer name or a fixed vendor id, logging
        // every device seen.
        UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : um.getDeviceList().values()) {
            String name = device.getProductName() != null ? device.getProductName() : "";
            String mfr  = device.getManufacturerName() != null ? device.getManufacturerName() : "";
            Log.d(TAG, "[P400] USB device: " + name + " / " + mfr
                + "" + device.getVendorId()
                + " PID:" + device.getProductId());
            if (name.contains("") ||
                name.contains("Verifone") || mfr.contains("Verifone") ||
                device.getVendorId() == 0x11CA) return device;
        }
        // Fallback: cualquier device con bulk IN+OUT
        for (UsbDevice device : um.getDeviceList().values()) {
            // Fallback takes the first device having an interface with both a bulk IN and a bulk
            // OUT endpoint; both must be on the same interface.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                boolean hasBulkIn = false, hasBulkOut = false;
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN)  hasBulkIn = true;
                        else hasBulkOut = true;
                    }
                }
                if (hasBulkIn && hasBulkOut) {
                    Log.d(TAG, "[P400] usando fallback: " + device.getProductName()
                        + "" + device.getVendorId());
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Envía un comando al P400 por USB y devuelve la respuesta raw.
     * Si falta permiso USB, lo solicita y lanza excepción.
     */
    private byte[] enviarRecibirP400USB(byte[] cmd, int timeoutMs) throws Exception {
        // Uses one request/response exchange per call, opening and closing the connection each
        // time.
        UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        UsbDevice device = findP400();
        if (device == null) {
            for (UsbDevice d : um.getDeviceList().values())
                Log.d(TAG, "[P400] Disponible: " + d.getProductName() + "" + d.getVendorId());
            throw new Exception("P400 no encontrado por USB");
        }

        // Si no tenemos permiso, pedirlo al usuario y abortar (reintentar después del permiso)
        if (!um.hasPermission(device)) {
            PendingIntent pi = PendingIntent.getBroadcast(
                context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            um.requestPermission(device, pi);
            throw new Exception("Permiso USB P400 pendiente");
        }

        // Encontrar interfaz con bulk IN y OUT (recorrer todas, no solo interfaz 0)
        UsbInterface outIface = null;
        UsbEndpoint  inEp = null, outEp = null;
        // Unlike enviarPorUsb, an interface is chosen only if it has both bulk directions, and the
        // last matching endpoint of each direction within it wins.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            UsbEndpoint  ep_in = null, ep_out = null;
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) ep_out = ep;
                    else                                               ep_in  = ep;
                }
            }
            if (ep_out != null && ep_in != null) {
                outIface = iface;
                inEp = ep_in; outEp = ep_out;
                break;
            }
        }
        if (outEp == null) throw new Exception("No endpoints bulk en P400");

        UsbDeviceConnection conn = um.openDevice(device);
        if (conn == null) throw new Exception("No se pudo abrir P400");
        try {
            conn.claimInterface(outIface, true);
            // The write waits up to 3000 ms; its result is not used, and the read below follows
            // regardless.
            conn.bulkTransfer(outEp, cmd, cmd.length, 3000);
            byte[] resp = new byte[4096];
            int n = conn.bulkTransfer(inEp, resp, resp.length, timeoutMs);
            // Only the bytes actually read are returned, e.g. n = 37 gives a 37-byte copy; a
            // negative result, such as a read timeout, becomes an empty array.
            return n < 0 ? new byte[0] : java.util.Arrays.copyOf(resp, n);
        } finally {
            conn.releaseInterface(outIface);
            conn.close();
        }
    }


    // ── P400 TCP ──────────────────────────────────────────────────────────────

    private static final int[] P400_PORTS = {5015, 5016, 5017, 5018};

    /**
     * Venta en P400 por TCP Redsys.
     * Llamado desde JS: GarmevexPrint.getnetPago(JSON.stringify({importe, secret}))
     * Retorna JSON: {"ok":true,"resp":"HEX"} | {"ok":false,"error":"..."}
     */
    @android.webkit.JavascriptInterface
    public String getnetPago(String jsonStr) {
        // Runs synchronously on the JavaScript bridge thread, so the page waits through connection
        // attempts and both reads, roughly up to 12 s plus 60 s in the worst case.
        try {
            org.json.JSONObject j = new org.json.JSONObject(jsonStr);
            // getLong throws when "importe" is missing or not numeric, and the outer catch turns
            // that into an {"ok":false} reply.
            long importe = j.getLong("importe");
            j.optString("secret", "123456");
            android.util.Log.d(TAG, "[P400] getnetPago TCP Redsys importe=" + importe);

            // Conectar TCP al P400 probando cada puerto
            java.net.Socket s = conectarP400();

            if (s == null)
                return "{\"ok\":false,\"error\":\"P400 sin conexion TCP\"}";

            // The socket timeout caps each blocking read; readRedsys only calls read when bytes
            // are available and applies its own 30 s deadline.
            s.setSoTimeout(30000); // 30s
            try {
                // Logon — cod "60"
                byte[] logon = buildRedsysLogon(
                    j.optString("", "1"),
                    j.optString("mid", ""),
                    j.optString("", "123456B")
                );
                // The logon reply is only logged; a rejected or empty logon does not stop the sale
                // from being sent.
                s.getOutputStream().write(logon);
                s.getOutputStream().flush();
                byte[] logonResp = readRedsys(s);
                android.util.Log.d(TAG, "[P400] logon resp: " + bytesToHex(logonResp, logonResp.length));

                // Venta — importe en céntimos
                byte[] sale = buildRedsysSale(String.format("%08d", importe));
                // Amount is in cents as eight zero-padded digits, e.g. 1250 becomes "00001250";
                // values over 99999999 produce more digits and a longer frame.
                s.getOutputStream().write(sale);
                s.getOutputStream().flush();
                byte[] saleResp = readRedsys(s);
                android.util.Log.d(TAG, "[P400] sale resp: " + bytesToHex(saleResp, saleResp.length));

                String respHex = bytesToHex(saleResp, saleResp.length);
                // An empty reply is checked before approval so a timeout reports "Sin respuesta
                // venta" instead of an error containing an empty hex string.
                if (saleResp.length == 0) {
                    return "{\"ok\":false,\"error\":\"Sin respuesta venta\"}";
                }
                // Aprobado si el código de respuesta tras STX es "00" ("02 30 30" en hex ASCII)
                boolean ok = respHex.startsWith("02 30 30");

                if (ok) {
                    return "{\"ok\":true,\"resp\":\"" + escapeJson(respHex) + "\"}";
                } else {
                    return "{\"ok\":false,\"error\":\"" + escapeJson(respHex) + "\"}";
                }
            } finally {
                try { s.close(); } catch (Exception ignored) {}
            }

        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "Error desconocido";
            // Error text is cut to 50 characters plus "..." and escaped so it can sit inside the
            // hand-built JSON string.
            return "{\"ok\":false,\"error\":\"" + escapeJson(msg.length() > 50 ? msg.substring(0,50)+"..." : msg) + "\"}";
        }
    }

    /** Intenta conectar al P400 en los puertos conocidos. Null si no responde. */
    private java.net.Socket conectarP400() {
        // Ports are tried in array order and the first that accepts a connection is returned open;
        // the caller owns and must close it.
        for (int port : P400_PORTS) {
            try {
                android.util.Log.d(TAG, "[P400] probando puerto " + port + "...");
                java.net.Socket s = new java.net.Socket();
                s.connect(new java.net.InetSocketAddress("", port), P400_CONNECT_TIMEOUT);
                android.util.Log.d(TAG, "[P400] conectado en puerto " + port);
                return s;
            } catch (Exception e) {
                android.util.Log.d(TAG, "[P400] puerto " + port + " no responde: " + e.getMessage());
            }
        }
        return null;
    }

    /** ZVT Logon: envía la trama de logon y devuelve la respuesta. */
    private String initLogon(java.net.Socket s) throws Exception {
        // Writes the logon frame and returns whatever leerRespuesta collects, decoded as text
        // rather than hex.
        android.util.Log.d("P400_DEBUG", "Conectado al puerto: " + s.getPort());
        android.util.Log.d("P400_DEBUG", "Enviando ZVT logon...");

        byte[] logon = {};
        s.getOutputStream().write(logon);
        s.getOutputStream().flush();

        android.util.Log.d("P400_DEBUG", "Logon enviado, esperando respuesta...");
        String respHex = leerRespuesta(s);
        android.util.Log.d("P400_DEBUG", "Logon respuesta (" + respHex.length() + " bytes): " + respHex);
        return respHex;
    }

    /**
     * ZVT Sale: 06 01 09 01 04 + importe en 6 bytes
     * (cada par de caracteres del importe formateado se interpreta como hex).
     */
    private String sendSale(java.net.Socket s, long importeCents) throws Exception {
        String.format("", importeCents).getBytes();
        // Frame is five fixed header bytes followed by six amount bytes, 12 in total.
        byte[] sale = new byte[12];
        sale[0] = 0x06; sale[1] = 0x01; sale[2] = 0x09; sale[3] = 0x01; sale[4] = 0x04;
        String amtHex = String.format("", importeCents);
        // Each amount byte is parsed from two characters of amtHex as base 16, so amtHex needs at
        // least 12 hex digits or substring/parseInt throws.
        for (int i = 0; i < 6; i++) {
            int idx = i * 2;
            sale[5+i] = (byte) Integer.parseInt(amtHex.substring(idx, idx+2), 16);
        }

        s.getOutputStream().write(sale);
        s.getOutputStream().flush();
        android.util.Log.d("P400_DEBUG", "Sale enviado, esperando respuesta...");
        String respHex = leerRespuesta(s);
        android.util.Log.d("P400_DEBUG", "Sale respuesta (" + respHex.length() + " bytes): " + respHex);
        return respHex;
    }

    /**
     * Lee respuesta del P400. Timeout total: P400_READ_TIMEOUT ms.
     * Devuelve los bytes recibidos decodificados como UTF-8 ("" si no llega nada).
     */
    private String leerRespuesta(java.net.Socket s) throws Exception {
        // Accumulates into an 8192-byte buffer until the deadline, end of stream or a closing XML
        // tag, and decodes the bytes as UTF-8.
        byte[] buf = new byte[8192];
        int total = 0;
        long deadline = System.currentTimeMillis() + P400_READ_TIMEOUT;
        InputStream in = s.getInputStream();

        android.util.Log.d("P400_DEBUG", "leerRespuesta: esperando datos...");
        while (System.currentTimeMillis() < deadline) {
            int avail = in.available();
            // Before anything has arrived it calls read even with nothing available, so that first
            // read blocks for as long as the socket's own timeout allows.
            if (avail > 0 || total == 0) {
                int n = in.read(buf, total, buf.length - total);
                android.util.Log.d("P400_DEBUG", "read() devolvio " + n + " bytes (total acum: " + (total + Math.max(n,0)) + ")");
                if (n > 0) {
                    android.util.Log.d("P400_DEBUG", "hex: " + bytesToHex(buf, n));
                }
                // read returns -1 when the peer closes the stream, which ends the loop with
                // whatever was collected.
                if (n <= 0) break;
                total += n;
                // Si hemos recibido algo, comprobar si es respuesta final completa
                String acum = new String(buf, 0, total, "UTF-8");
                // The whole buffer is decoded again after each read so a tag split across two
                // reads is still found.
                if (acum.contains("</SERVICE_RESPONSE>") || acum.contains("</RESPONSE>")) break;
            } else {
                Thread.sleep(100);
            }
        }

        if (total > 0) {
            return new String(buf, 0, total, "UTF-8");
        }
        return "";
    }

    /**
     * Escapes for use inside a double-quoted JSON string; null becomes "".
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // CR and LF become spaces rather than escapes.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }

    /**
     * Broadcast action carried by every USB permission PendingIntent here; all use request code 0,
     * so they share one PendingIntent.
     */
    private static final String ACTION_USB_PERMISSION = "net.garmevex.tpv.USB_PERMISSION";

    @android.webkit.JavascriptInterface
    public void imprimirTexto(String texto) {
        // Order of choice is bound service, then USB if findUsbPrinter sees any device, then TCP
        // port 9100; the text is encoded as UTF-8 before framing.
        executor.execute(() -> {
            try {
                byte[] txt = texto.getBytes("UTF-8");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(new byte[]{});
                baos.write(new byte[]{});
                baos.write(new byte[]{});
                baos.write(txt);
                baos.write(new byte[]{});
                baos.write(new byte[]{});
                baos.write(new byte[]{});
                byte[] data = baos.toByteArray();

                IPrinterService nyx = nyxPrinterService;
                // As in print, the service field is read once so the null check and the calls see
                // the same binder.
                if (nyx != null) {
                    nyx.printEscposData(data);
                    nyx.printEndAutoOut();
                } else if (findUsbPrinter() != null) {
                    enviarPorUsb(data);      // USB ESC/POS bulk transfer
                } else {
                    enviarPorRed("", 9100, data);  // TCP fallback
                }
                android.util.Log.d(TAG, "imprimirTexto OK — " + data.length + " bytes");
            } catch (Exception e) {
                android.util.Log.e(TAG, "imprimirTexto error: " + e.getMessage(), e);
            }
        });
    }

    // ── Monei Pay NFC/Contactless ────────────────────────────────────────────
    // Obtiene el token de pago desde el servidor de tokens (la propiedad monei.token.url lo cambia)
    private static final String MONEI_TOKEN_URL =
        "https://tokens.example/functions/v1/monei-pos-token";

    private String fetchMoneiPosToken(String clienteId) throws Exception {
        // The system property monei.token.url replaces the default endpoint; connect and read each
        // time out after 10 s.
        java.net.URL url = new java.net.URL(System.getProperty("monei.token.url", MONEI_TOKEN_URL));
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        // Enviar clienteId en el body
        String body = new org.json.JSONObject().put("cliente_id", clienteId).toString();
        conn.getOutputStream().write(body.getBytes("UTF-8"));
        conn.getOutputStream().flush();

        int code = conn.getResponseCode();
        // For status codes of 400 and above the body is read from the error stream so the server's
        // message can go into the exception.
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads in 4096-byte chunks until read returns 0 or -1, then decodes the whole body as
        // UTF-8.
        for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        String resp = buf.toString("UTF-8");
        conn.disconnect();

        // HTTP errors throw with the full body; the caller later cuts the message to 50
        // characters.
        if (code >= 400) throw new Exception("Token HTTP " + code + ": " + resp);

        // A 2xx reply still fails unless it is JSON with "ok": true and a "token" string;
        // getString throws if the token is missing.
        org.json.JSONObject j = new org.json.JSONObject(resp);
        if (!j.optBoolean("ok", false))
            throw new Exception(j.optString("error", "Token error"));
        return j.getString("token");
    }

    /**
     * Cobro NFC via Monei Pay
     * Parámetros JSON: { importe: long (céntimos), cliente_id: string, description: string }
     * Retorna via callback JS window._moneiNfcResult(JSON)
     */
    @android.webkit.JavascriptInterface
    public void moneiNFCPago(String jsonStr) {
        // Returns at once; every outcome, including validation errors, is reported asynchronously
        // through jsCallback.
        executor.execute(() -> {
            try {
                org.json.JSONObject j = new org.json.JSONObject(jsonStr);
                long importe = j.getLong("importe");
                String clienteId = j.optString("cliente_id", "");
                String description = j.optString("description", "Pago AriPay");

                // An empty or missing cliente_id is rejected before any network call.
                if (clienteId.isEmpty()) {
                    jsCallback("{\"ok\":false,\"error\":\"cliente_id requerido\"}");
                    return;
                }

                android.util.Log.d(TAG, "[AriPay NFC] importe=" + importe + " cliente=" + clienteId);

                // 1. Obtener token desde el servidor
                String assignedToken = fetchMoneiPosToken(clienteId);
                android.util.Log.d(TAG, "[AriPay NFC] token OK");

                // 2. Construir intent para Monei Business
                net.garmevex.tpv.MainActivity act = context instanceof net.garmevex.tpv.MainActivity
                        ? (net.garmevex.tpv.MainActivity) context : null;
                // The payment app is started through MainActivity, so a bridge built with any
                // other Context cannot take payments.
                if (act == null) {
                    jsCallback("{\"ok\":false,\"error\":\"Context no es MainActivity\"}");
                    return;
                }

                android.content.Intent payIntent = new android.content.Intent("com.monei.pay.ACCEPT_PAYMENT");
                payIntent.setPackage("com.monei.moneibusiness");
                payIntent.putExtra("auth_token", assignedToken);
                // The (int) cast keeps only the low 32 bits, so amounts above 2147483647 cents
                // wrap instead of failing.
                payIntent.putExtra("amount_cents", (int) importe);
                payIntent.putExtra("description", description);

                // resolveActivity returns null when no installed activity handles this action in
                // that package, which is reported as the app not being installed.
                if (payIntent.resolveActivity(context.getPackageManager()) == null) {
                    jsCallback("{\"ok\":false,\"error\":\"Monei Pay no instalada\"}");
                    return;
                }

                // 3. Lanzar en hilo UI
                act.runOnUiThread(() -> act.launchMoneiPayment(payIntent,
                    (accepted, error, authCode) -> {
                        // accepted becomes ok; a rejection without an error text is reported as
                        // "Pago rechazado", and authCode is added only when present.
                        JSONObject result = new JSONObject();
                        try {
                            result.put("ok", accepted);
                            if (!accepted) result.put("error", error != null ? error : "Pago rechazado");
                            if (authCode != null) result.put("authCode", authCode);
                        } catch (Exception ignored) {}
                        jsCallback(result.toString());
                    }
                ));

            } catch (Exception e) {
                android.util.Log.e(TAG, "[AriPay NFC] error: " + e.getMessage(), e);
                String msg = e.getMessage() != null ? e.getMessage() : "Error";
                // Errors from token fetch, JSON parsing or intent building all reach the page in
                // the same {"ok":false,"error":...} shape.
                jsCallback("{\"ok\":false,\"error\":\"" + escapeJson(msg.length() > 50 ? msg.substring(0,50)+"..." : msg) + "\"}");
            }
        });
    }

    /**
     * Does nothing unless the context is MainActivity, so results are silently dropped otherwise.
     */
    private void jsCallback(String jsonResult) {
        if (context instanceof net.garmevex.tpv.MainActivity) {
            net.garmevex.tpv.MainActivity act = (net.garmevex.tpv.MainActivity) context;
            // WebView methods must be called on the UI thread, and this helper is called from pool
            // threads.
            act.runOnUiThread(() -> {
                android.webkit.WebView wv = act.getWebView();
                if (wv != null) {
                    // Backslashes are escaped before single quotes so the JSON survives inside the
                    // single-quoted JavaScript literal; the window._moneiNfcResult guard avoids a
                    // script error when the page has not defined it.
                    String escaped = jsonResult.replace("\\", "\\\\").replace("'", "\\'");
                    wv.evaluateJavascript("if(window._moneiNfcResult)window._moneiNfcResult('" + escaped + "');", null);
                }
            });
        }
    }

    // ── Detección de entorno ──────────────────────────────────────────────────

    @android.webkit.JavascriptInterface
    public boolean isNativeApp() { return true; }
}
