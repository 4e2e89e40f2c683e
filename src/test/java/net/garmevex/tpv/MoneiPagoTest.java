/*
 * Exercises moneiNFCPago from end to end. A token server runs as a child process, prints its URL
 * on stdout as a key=value line that becomes a system property, and then prints each token it
 * issues. The bridge gets a token and starts the ACCEPT_PAYMENT activity for a result. The test
 * answers that activity through Tpv.contestar and reads the JSON the page received as
 * _moneiNfcResult. Setup starts the server before the activity, and teardown clears the property
 * and stops the process.
 */
package net.garmevex.tpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cobro NFC con Monei Pay desde la página, contra el stand-in stubs/MoneiTokenServer.java. */
@RunWith(RobolectricTestRunner.class)
public class MoneiPagoTest {

    private Process servidor;
    private BufferedReader salida;
    private MainActivity activity;
    private PrinterBridge bridge;

    @Before
    public void arrancar() throws Exception {
        // Port "0" lets the server choose a free port, which is why its URL has to be read from
        // the first output line.
        servidor = Tpv.standIn("MoneiTokenServer.java", "0");
        salida = new BufferedReader(new InputStreamReader(servidor.getInputStream()));
        String[] url = salida.readLine().split("=", 2);
        // Splitting with a limit of 2 keeps any '=' that appears inside the URL. parar clears
        // "monei.token.url", so this line is expected to carry that key.
        System.setProperty(url[0], url[1]);
        activity = Tpv.arrancar();
        bridge = Tpv.bridge(activity, "GarmevexPrint");
    }

    @After
    public void parar() throws Exception {
        // Clearing the property keeps a later test from picking up the URL of a server that has
        // been stopped.
        System.clearProperty("monei.token.url");
        servidor.destroy();
        servidor.waitFor();
    }

    /**
     * Registers an activity for the ACCEPT_PAYMENT action with the default category, which
     * implicit intent resolution requires. Until this runs the bridge reports the app as not
     * installed.
     */
    private static void instalarMonei() {
        ComponentName app = new ComponentName("com.monei.moneibusiness", "com.monei.pay.AcceptPaymentActivity");
        IntentFilter filtro = new IntentFilter("com.monei.pay.ACCEPT_PAYMENT");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filtro);
    }

    private JSONObject pagar(String json, Integer code, Intent respuesta) throws Exception {
        bridge.moneiNFCPago(json);
        // With a result code, the launched activity is answered. With null, no activity is
        // expected, so the test only waits for the bridge to post its error.
        if (code != null) Tpv.contestar(activity, bridge, code, respuesta);
        else Tpv.esperar(bridge);
        return Tpv.resultado(activity, "_moneiNfcResult");
    }

    @Test
    public void pagoAceptadoConElTokenDelServidor() throws Exception {
        instalarMonei();
        bridge.moneiNFCPago("{\"importe\":2350,\"cliente_id\":\"bar-7\",\"description\":\"Mesa 4\"}");
        Intent lanzado = Tpv.contestar(activity, bridge, Activity.RESULT_OK,
            new Intent().putExtra("authorization_code", "AUT123"));
        // For each token the server prints a line whose second space-separated word is the token,
        // and it must equal the auth_token extra sent to the app.
        String token = salida.readLine().split(" ")[1];
        assertEquals("com.monei.pay.ACCEPT_PAYMENT", lanzado.getAction());
        assertEquals("com.monei.moneibusiness", lanzado.getPackage());
        assertEquals(token, lanzado.getStringExtra("auth_token"));
        assertEquals(2350, lanzado.getIntExtra("amount_cents", 0));
        assertEquals("Mesa 4", lanzado.getStringExtra("description"));
        assertEquals("{\"ok\":true,\"authCode\":\"AUT123\"}", Tpv.resultado(activity, "_moneiNfcResult").toString());
    }

    @Test
    public void rechazoYErroresDelPago() throws Exception {
        String pago = "{\"importe\":100,\"cliente_id\":\"bar-7\"}";
        // The installation check fails first, so no token is requested and nothing is launched.
        assertEquals("Monei Pay no instalada", pagar(pago, null, null).getString("error"));
        instalarMonei();
        JSONObject r = pagar(pago, Activity.RESULT_CANCELED, new Intent().putExtra("error", "Tarjeta rechazada"));
        assertEquals("{\"ok\":false,\"error\":\"Tarjeta rechazada\"}", r.toString());
        // A cancelled result without an Intent falls back to the generic "Pago rechazado" message.
        assertEquals("{\"ok\":false,\"error\":\"Pago rechazado\"}",
            pagar(pago, Activity.RESULT_CANCELED, null).toString());
        assertEquals("{\"ok\":false,\"error\":\"cliente_id requerido\"}",
            pagar("{\"importe\":100,\"cliente_id\":\"\"}", null, null).toString());
        // A single space passes the bridge's empty check but the server rejects it with HTTP 400,
        // and the body of that response is embedded in the error.
        assertTrue(pagar("{\"importe\":100,\"cliente_id\":\" \"}", null, null).getString("error")
            .startsWith("Token HTTP 400: {\"ok\":false,\"error\":\"cliente_id"));
        servidor.destroy();
        servidor.waitFor();
        // With the server stopped, the token request fails with the socket's message. The null
        // check shows that no payment activity was started after the answered ones.
        assertEquals("{\"ok\":false,\"error\":\"Connection refused\"}", pagar(pago, null, null).toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
