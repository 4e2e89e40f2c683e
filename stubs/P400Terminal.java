// Stand-in: terminal de pago P400 por TCP en loopback (el dispositivo real no está aquí).
// Arranque: java stubs/P400Terminal.java PUERTO   (uno de PrinterBridge.P400_PORTS)
//
// Lee tramas STX … ETX BCC y comprueba el BCC como lo calculan los builders de PrinterBridge:
//   logon (0x60 tras STX): XOR desde el byte 1 hasta el anterior a ETX;
//   venta (importe de 8 dígitos): XOR de 0x03 (ETX) con el payload.
// Responde al logon con una trama de acuse (0x60 0x06 + tid), a la venta con "00" + número de
// autorización + importe si éste es mayor que cero, o con el código de denegación "13"
// (importe no válido) + importe si no; una trama mala recibe NAK (0x15) y el motivo.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class P400Terminal {

    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("P400 stand-in escuchando en " + server.getLocalSocketAddress());
            while (true) {
                try (Socket s = server.accept()) {
                    atender(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    System.out.println("conexión cerrada: " + e.getMessage());
                }
            }
        }
    }

    private static void atender(InputStream in, OutputStream out) throws IOException {
        byte[] trama;
        while ((trama = leerTrama(in)) != null) {
            byte[] respuesta = responder(trama);
            out.write(respuesta);
            out.flush();
        }
    }

    /** Una trama completa desde STX hasta el BCC, o null al cerrarse la conexión. */
    private static byte[] leerTrama(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != STX) {
            if (b < 0) return null;
        }
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(STX);
        while ((b = in.read()) != ETX) {
            if (b < 0) return null;
            t.write(b);
        }
        t.write(ETX);
        if ((b = in.read()) < 0) return null;
        t.write(b);
        return t.toByteArray();
    }

    static byte[] responder(byte[] t) {
        int etx = t.length - 2;
        byte bcc = t[t.length - 1];
        boolean logon = etx > 1 && t[1] == 0x60;
        byte calculado = logon ? 0 : (byte) ETX;
        for (int i = 1; i < etx; i++) calculado ^= t[i];
        if (calculado != bcc) return trama(new byte[]{NAK}, "BCC incorrecto");
        String payload = new String(t, 1, etx - 1, StandardCharsets.US_ASCII);
        if (logon) {
            String tid = payload.length() > 24 ? payload.substring(24) : "";
            System.out.println("logon tid=" + tid);
            return trama(new byte[]{0x60, ACK}, tid);
        }
        if (!payload.matches("\\d{8}")) return trama(new byte[]{NAK}, "trama desconocida");
        long importe = Long.parseLong(payload);
        System.out.println("venta importe=" + importe);
        if (importe <= 0) return trama(new byte[0], "13" + payload);
        String autorizacion = String.format("%06d", 1 + RANDOM.nextInt(999_999));
        return trama(new byte[0], "00" + autorizacion + payload);
    }

    /** STX, cabecera, texto, ETX y BCC (XOR del contenido y ETX). */
    private static byte[] trama(byte[] cabecera, String texto) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(STX);
        t.writeBytes(cabecera);
        t.writeBytes(texto.getBytes(StandardCharsets.US_ASCII));
        t.write(ETX);
        byte bcc = 0;
        byte[] b = t.toByteArray();
        for (int i = 1; i < b.length; i++) bcc ^= b[i];
        t.write(bcc);
        return t.toByteArray();
    }
}
