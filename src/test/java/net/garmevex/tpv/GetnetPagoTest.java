/*
 * Drives getnetPago through the GarmevexPrint bridge against the P400Terminal.java program, which
 * runs as a separate process on port 5015. The test checks the framed replies that come back as
 * hex strings. Without that process the bridge reports that there is no TCP connection, and a
 * request without importe fails validation.
 */
package net.garmevex.tpv;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cobro en el P400 por TCP desde la página, contra el stand-in stubs/P400Terminal.java. */
@RunWith(RobolectricTestRunner.class)
public class GetnetPagoTest {

    private static JSONObject pago(PrinterBridge bridge, String json) throws Exception {
        return new JSONObject(bridge.getnetPago(json));
    }

    /** Bytes de "02 30 30 …" y comprobación de su BCC (XOR tras STX hasta ETX incluido). */
    private static byte[] trama(String hex) {
        // Parses bytes written as space-separated hex. The BCC loop runs from index 1, just after
        // STX, through length-2, so it includes ETX and leaves out the BCC byte itself.
        String[] h = hex.split(" ");
        byte[] b = new byte[h.length];
        byte bcc = 0;
        for (int i = 0; i < h.length; i++) b[i] = (byte) Integer.parseInt(h[i], 16);
        for (int i = 1; i < b.length - 1; i++) bcc ^= b[i];
        assertEquals(0x02, b[0]);
        assertEquals(0x03, b[b.length - 2]);
        assertEquals(bcc, b[b.length - 1]);
        return b;
    }

    @Test
    public void ventaAprobadaYDenegadaContraElTerminal() throws Exception {
        PrinterBridge bridge = Tpv.bridge(Tpv.arrancar(), "GarmevexPrint");
        Process p400 = Tpv.standIn("P400Terminal.java", "5015");
        try {
            // The test waits for the process to print its listening line so that the payment is
            // not attempted before the port is open.
            assertTrue(new BufferedReader(new InputStreamReader(p400.getInputStream())).readLine().contains("escuchando"));
            JSONObject r = pago(bridge, "{\"importe\":1250,\"secret\":\"123456\"}");
            assertTrue(r.toString(), r.getBoolean("ok"));
            String texto = new String(trama(r.getString("resp")), "US-ASCII");
            // The pattern expects STX, then "00", six digits, the amount 1250 padded to eight
            // digits, then ETX, and finally one BCC byte of any value.
            assertTrue(texto, texto.matches("(?s)\\x0200\\d{6}00001250\\x03."));

            // Denegada con "13": los ceros del importe no la aprueban
            r = pago(bridge, "{\"importe\":0}");
            assertFalse(r.toString(), r.getBoolean("ok"));
            // substring(1, 11) skips STX and takes the ten characters after it: "13" followed by
            // eight zeros, so the zero amount still yields a denial.
            assertEquals("1300000000", new String(trama(r.getString("error")), "US-ASCII").substring(1, 11));
        } finally {
            p400.destroy();
            p400.waitFor();
        }
    }

    @Test
    public void sinTerminalOSinImporte() throws Exception {
        PrinterBridge bridge = Tpv.bridge(Tpv.arrancar(), "GarmevexPrint");
        // Nothing is listening on the terminal port in this test, so the exact JSON error string
        // is compared.
        assertEquals("{\"ok\":false,\"error\":\"P400 sin conexion TCP\"}", bridge.getnetPago("{\"importe\":500}"));
        JSONObject r = pago(bridge, "{\"secret\":\"1\"}");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error").contains("importe"));
    }
}
