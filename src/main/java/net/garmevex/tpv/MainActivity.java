/*
 * Hosts the point-of-sale page in a WebView with JavaScript enabled and attaches a PrinterBridge
 * as GarmevexPrint and a PaymentBridge as GarmevexTapPhone. The payment flows start external
 * activities through the launch methods, which each store one pending callback under its own
 * request code. onActivityResult hands the outcome to the matching callback and then clears it.
 * The printer bridge binds its service in onCreate, unbinds it in onDestroy, and is told to
 * reconnect when a USB attach intent reaches the running activity.
 */
package net.garmevex.tpv;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Actividad principal: muestra la página del TPV en un WebView y le expone
 * los bridges de impresión ("GarmevexPrint") y de cobro ("GarmevexTapPhone").
 */
public class MainActivity extends Activity {

    /**
     * MainActivityTest compares the WebView's last loaded URL against this constant.
     */
    static final String TPV_URL = "https://tpv.example/";

    /**
     * Each request code routes a result in onActivityResult to the callback stored by its launch
     * method, so the three values must stay distinct.
     */
    private static final int REQ_TAP_PHONE_INIT  = 1;
    private static final int REQ_TAP_PHONE_COBRO = 2;
    private static final int REQ_MONEI           = 3;

    /** Resultado de Monei Pay: aceptado, error y código de autorización. */
    public interface MoneiPaymentCallback {
        void onResult(boolean accepted, String error, String authCode);
    }

    private WebView webView;
    private PrinterBridge printerBridge;
    /**
     * Each field holds at most one pending callback. Launching again before a result arrives
     * overwrites it, and it is set to null once delivered so that a later duplicate result is
     * ignored.
     */
    private PaymentBridge.TapPhoneInitCallback  initCallback;
    private PaymentBridge.TapPhoneCobroCallback cobroCallback;
    private MoneiPaymentCallback                moneiCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // The bridge is kept in a field because onDestroy and onNewIntent still need it after it
        // has been registered with the WebView.
        printerBridge = new PrinterBridge(this);
        printerBridge.bindNyxPrinter();
        webView.addJavascriptInterface(printerBridge, "GarmevexPrint");
        webView.addJavascriptInterface(new PaymentBridge(this, webView), "GarmevexTapPhone");

        webView.loadUrl(TPV_URL);
    }

    @Override
    protected void onDestroy() {
        printerBridge.unbindNyxPrinter();
        super.onDestroy();
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the USB attach action triggers a reconnect; any other new intent is passed to super
        // and otherwise ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            printerBridge.reconnectUsb();
        }
    }

    public void launchTapPhoneInit(Intent intent, PaymentBridge.TapPhoneInitCallback callback) {
        initCallback = callback;
        startActivityForResult(intent, REQ_TAP_PHONE_INIT);
    }

    public void launchTapPhoneCobro(Intent intent, PaymentBridge.TapPhoneCobroCallback callback) {
        cobroCallback = callback;
        startActivityForResult(intent, REQ_TAP_PHONE_COBRO);
    }

    public void launchMoneiPayment(Intent intent, MoneiPaymentCallback callback) {
        moneiCallback = callback;
        startActivityForResult(intent, REQ_MONEI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_TAP_PHONE_INIT && initCallback != null) {
            // Init counts as successful only on RESULT_OK. The three error extras are read even on
            // success, and they are null when the result carries no Intent.
            initCallback.onResult(resultCode == RESULT_OK,
                extra(data, "errorCode"), extra(data, "errorName"), extra(data, "errorMessage"));
            initCallback = null;
        } else if (requestCode == REQ_TAP_PHONE_COBRO && cobroCallback != null) {
            // The charge callback receives the raw result code and Intent, so reading status and
            // card fields is left to it.
            cobroCallback.onResult(resultCode, data);
            cobroCallback = null;
        } else if (requestCode == REQ_MONEI && moneiCallback != null) {
            moneiCallback.onResult(resultCode == RESULT_OK,
                extra(data, "error"), extra(data, "authorization_code"));
            moneiCallback = null;
        }
    }

    /**
     * A finished activity may return no Intent, and then every lookup gives null instead of
     * throwing.
     */
    private static String extra(Intent data, String name) {
        return data != null ? data.getStringExtra(name) : null;
    }
}
