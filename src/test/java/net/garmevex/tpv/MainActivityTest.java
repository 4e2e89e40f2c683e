package net.garmevex.tpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import net.nyx.printerservice.print.IPrinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Arranque: MainActivity carga la página, expone los dos bridges y enlaza el servicio Nyx. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConPaginaBridgesYServicioNyx() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("net.nyx.printerservice", "PrinterService"),
            new IPrinterService.Stub() {
                @Override public void printEscposData(byte[] data) {}
                @Override public void printEndAutoOut() {}
            });

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(MainActivity.TPV_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        PrinterBridge print = (PrinterBridge) shadow.getJavascriptInterface("GarmevexPrint");
        assertTrue(shadow.getJavascriptInterface("GarmevexTapPhone") instanceof PaymentBridge);
        assertTrue(print.testConexion("integrada", 0));
    }
}
