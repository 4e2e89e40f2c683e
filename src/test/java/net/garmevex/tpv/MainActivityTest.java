/*
 * Starts the activity with the service output attached through Tpv.conNyx. It checks that the
 * activity loads TPV_URL with JavaScript enabled, registers both bridges under their names, and
 * reports the "integrada" route as reachable.
 */
package net.garmevex.tpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Arranque: MainActivity carga la página, expone los dos bridges y enlaza el servicio Nyx. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConPaginaBridgesYServicioNyx() {
        Tpv.conNyx(new java.io.ByteArrayOutputStream());
        MainActivity activity = Tpv.arrancar();

        WebView webView = activity.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(MainActivity.TPV_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        PrinterBridge print = (PrinterBridge) shadow.getJavascriptInterface("GarmevexPrint");
        assertTrue(shadow.getJavascriptInterface("GarmevexTapPhone") instanceof PaymentBridge);
        // PrinterBridgeTest shows this returns false without Tpv.conNyx, so a true result confirms
        // the service was bound in onCreate.
        assertTrue(print.testConexion("integrada", 0));
    }
}
