/*
 * Connects a WebView page to an external payment app. The page calls isInstalled synchronously,
 * and calls inicializarPos or cobrar with a JSON string; a single background thread parses and
 * validates that string and builds an explicit Intent. The Intent goes to the hosting MainActivity
 * on the UI thread, and its launch methods report back through TapPhoneInitCallback or
 * TapPhoneCobroCallback. Validation errors, exceptions and activity results are all turned into
 * JSON strings, which jsCallback passes to the global JavaScript function _tapPhoneInitResult or
 * _tapPhoneCobroResult.
 */
package net.garmevex.tpv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Bridge JavaScript para la APK Tap on Phone.
 *
 * Expone:
 *   - isInstalled()                    → boolean (sync, vía @JavascriptInterface)
 *   - inicializarPos(credentialsJson)  → callback async: window._tapPhoneInitResult(json)
 *   - cobrar(chargeJson)               → callback async: window._tapPhoneCobroResult(json)
 */
public class PaymentBridge {

    /**
     * Log tag shared by every log line of the bridge, including failures caught inside the
     * executor tasks.
     */
    private static final String TAG = "GarmevexTapPhone";
    /**
     * isInstalled checks only this package, so the activity classes below are checked separately
     * by resolving each Intent before launch.
     */
    private static final String TAP_PHONE_PACKAGE   = "get.tap.on.phone";
    private static final String TAP_PHONE_INIT_CLASS = "com.dejamobile.cbp.sps.app.InitActivity";
    private static final String TAP_PHONE_POS_CLASS  = "com.dejamobile.cbp.sps.app.POSActivity";

    private final Context    context;
    private final WebView    webView;
    /**
     * One worker thread runs each inicializarPos and cobrar body in turn, so requests are parsed
     * and validated in the order the page issued them.
     */
    private final ExecutorService executor;

    /**
     * Filled in by MainActivity after the init activity returns; when success is false, errorCode,
     * errorName and errorMessage may each be null, and the handler below replaces nulls with
     * defaults.
     */
    public interface TapPhoneInitCallback {
        void onResult(boolean success, String errorCode, String errorName, String errorMessage);
    }

    /**
     * Receives the raw activity result; data may be null, which the handler in cobrar checks
     * before reading any extras.
     */
    public interface TapPhoneCobroCallback {
        void onResult(int resultCode, Intent data);
    }

    public PaymentBridge(Context context, WebView webView) {
        this.context  = context;
        this.webView  = webView;
        this.executor = Executors.newSingleThreadExecutor();
    }

    // ---- JS Interface ----

    /**
     * Comprueba si la APK Tap on Phone está instalada en el dispositivo.
     *
     * @return true si el package get.tap.on.phone está instalado.
     */
    @JavascriptInterface
    public boolean isInstalled() {
        try {
            // Flags 0 requests no extra package details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(TAP_PHONE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Tap on Phone APK not installed");
            return false;
        }
    }

    /**
     * Inicializa el Point Of Sale. Lanza InitActivity; el resultado llega al
     * callback `window._tapPhoneInitResult(jsonStr)`.
     *
     * JSON de entrada:
     * {
     *   "userToken": "...",
     *   "userId": <int>,
     *   "merchantId": <int>,
     *   "operationMetadata": "..."
     * }
     *
     * JSON de salida (callback):
     * { "ok": true } | { "ok": false, "error": "...", "errorCode": "...", "errorName": "..." }
     */
    @JavascriptInterface
    public void inicializarPos(String credentialsJson) {
        // The JavaScript call returns at once; the outcome reaches the page later through
        // _tapPhoneInitResult.
        executor.execute(() -> {
            try {
                JSONObject creds = new JSONObject(credentialsJson);
                String userToken         = creds.optString("userToken", "");
                // optInt yields -1 when the key is missing or its value cannot be read as a
                // number, so the negative checks below reject it; 0 is accepted.
                int    userId            = creds.optInt("userId", -1);
                int    merchantId        = creds.optInt("merchantId", -1);
                String operationMetadata = creds.optString("operationMetadata", "");

                // Checks stop at the first failure, so only one errorCode is reported: input
                // {"userId":5} yields usertoken_required, even though merchantId is also missing.
                if (userToken.isEmpty()) {
                    jsCallback("_tapPhoneInitResult", buildError("usertoken_required", "userToken no recibido"));
                    return;
                }
                if (userId < 0) {
                    jsCallback("_tapPhoneInitResult", buildError("userid_required", "userId no recibido"));
                    return;
                }
                if (merchantId < 0) {
                    jsCallback("_tapPhoneInitResult", buildError("merchantid_required", "merchantId no recibido"));
                    return;
                }
                if (operationMetadata.isEmpty()) {
                    jsCallback("_tapPhoneInitResult", buildError("operationmetadata_required", "operationMetadata no recibido"));
                    return;
                }

                // Checked at call time, because the app can be removed between the page's own
                // isInstalled call and this request.
                if (!isInstalled()) {
                    jsCallback("_tapPhoneInitResult",
                        buildError("apk_not_installed", "Tap on Phone APK no está instalada en el dispositivo"));
                    return;
                }

                Intent initIntent = new Intent();
                initIntent.setClassName(TAP_PHONE_PACKAGE, TAP_PHONE_INIT_CLASS);
                // Extras keys are the names the receiving activity reads; renaming any of them
                // silently changes what that activity gets.
                initIntent.putExtra("userId", userId);
                initIntent.putExtra("merchantId", merchantId);
                initIntent.putExtra("userToken", userToken);
                initIntent.putExtra("operationMetadata", operationMetadata);

                // Covers an installed APK that lacks this activity. Intent.resolveActivity would
                // return the explicit component unchecked, so the PackageManager is asked.
                if (context.getPackageManager().resolveActivity(initIntent, 0) == null) {
                    jsCallback("_tapPhoneInitResult",
                        buildError("activity_not_resolvable", "InitActivity no resoluble (¿APK obsoleta?)"));
                    return;
                }

                // Requires the bridge to be built with MainActivity as its Context; any other
                // Context throws ClassCastException, which the outer catch reports as
                // bridge_exception.
                MainActivity activity = (MainActivity) context;
                // The launch is posted to the UI thread and the worker task ends here; the result
                // comes later through the callback, not on this thread.
                activity.runOnUiThread(() ->
                    activity.launchTapPhoneInit(initIntent, new TapPhoneInitCallback() {
                        @Override
                        public void onResult(boolean success, String errorCode, String errorName, String errorMessage) {
                            if (success) {
                                JSONObject result = new JSONObject();
                                try { result.put("ok", true); } catch (Exception ignored) {}
                                jsCallback("_tapPhoneInitResult", result.toString());
                            } else {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("ok", false);
                                    // Defaults keep every field a string, so the page gets the
                                    // same shape on failure whether or not the activity supplied
                                    // details.
                                    result.put("error", errorMessage != null ? errorMessage : "Inicialización fallida");
                                    result.put("errorCode", errorCode != null ? errorCode : "");
                                    result.put("errorName", errorName != null ? errorName : "");
                                } catch (Exception ignored) {}
                                jsCallback("_tapPhoneInitResult", result.toString());
                            }
                        }
                    })
                );

            } catch (Exception e) {
                // Malformed input makes the JSONObject constructor throw here; e.getMessage() may
                // be null, and buildError then substitutes its default text.
                Log.e(TAG, "inicializarPos exception", e);
                jsCallback("_tapPhoneInitResult", buildError("bridge_exception", e.getMessage()));
            }
        });
    }

    /**
     * Inicia un cobro Tap on Phone. Lanza POSActivity; el resultado llega al callback
     * `window._tapPhoneCobroResult(jsonStr)`.
     *
     * JSON de entrada:
     * {
     *   "userToken": "...",
     *   "userId": <int>,
     *   "merchantId": <int>,
     *   "operationMetadata": "...",
     *   "importeCentimos": <int>,
     *   "currency": "EUR",
     *   "transactionType": "PURCHASE",
     *   "comandaId": "..."        // identificador externo para reconciliar
     * }
     *
     * JSON de salida (callback, OK):
     * {
     *   "ok": true,
     *   "status": "...",
     *   "sdkTransactionId": "...",
     *   "maskedCard": "...",
     *   "cardBrand": "...",
     *   "authCode": "...",
     *   "declineCause": "...",    // sólo si viene informado
     *   "declineError": "...",    // sólo si viene informado
     *   "comandaId": "..."
     * }
     *
     * JSON de salida (callback, CANCELED):
     * {
     *   "ok": false,
     *   "error": "Cobro cancelado",
     *   "errorCode": "...",
     *   "errorName": "...",
     *   "comandaId": "..."
     * }
     */
    @JavascriptInterface
    public void cobrar(String chargeJson) {
        // Follows the same sequence as inicializarPos (parse, validate, check installation,
        // resolve, launch on the UI thread), reporting through _tapPhoneCobroResult.
        executor.execute(() -> {
            try {
                JSONObject creds = new JSONObject(chargeJson);
                final String userToken         = creds.optString("userToken", "");
                final int    userId            = creds.optInt("userId", -1);
                final int    merchantId        = creds.optInt("merchantId", -1);
                final String operationMetadata = creds.optString("operationMetadata", "");
                // Defaults to -1 when missing, so the amount check below rejects it; currency and
                // transactionType fall back to EUR and PURCHASE when absent.
                final int    amountCents       = creds.optInt("importeCentimos", -1);
                final String currency          = creds.optString("currency", "EUR");
                final String txType            = creds.optString("transactionType", "PURCHASE");
                // Not validated and not sent to the payment app; the callback captures it and
                // echoes it in each activity result so the page can match the result to its order.
                final String comandaId         = creds.optString("comandaId", "");

                if (userToken.isEmpty()) {
                    jsCallback("_tapPhoneCobroResult", buildError("usertoken_required", "userToken no recibido"));
                    return;
                }
                // Unlike initialization, these three credentials share one error code, so the page
                // cannot tell which one was missing.
                if (userId < 0 || merchantId < 0 || operationMetadata.isEmpty()) {
                    jsCallback("_tapPhoneCobroResult", buildError("creds_incomplete",
                        "userId/merchantId/operationMetadata requeridos"));
                    return;
                }
                // An amount of 0 or a missing amount yields amount_invalid; 1250 passes and is
                // sent unchanged as the amount extra.
                if (amountCents <= 0) {
                    jsCallback("_tapPhoneCobroResult", buildError("amount_invalid", "importeCentimos debe ser > 0"));
                    return;
                }

                if (!isInstalled()) {
                    jsCallback("_tapPhoneCobroResult",
                        buildError("apk_not_installed", "Tap on Phone APK no está instalada"));
                    return;
                }

                Intent payIntent = new Intent();
                payIntent.setClassName(TAP_PHONE_PACKAGE, TAP_PHONE_POS_CLASS);
                payIntent.putExtra("userId", userId);
                payIntent.putExtra("merchantId", merchantId);
                payIntent.putExtra("userToken", userToken);
                payIntent.putExtra("operationMetadata", operationMetadata);
                payIntent.putExtra("amount", amountCents);
                payIntent.putExtra("currency", currency);
                payIntent.putExtra("transactionType", txType);

                // Same activity resolution check as in initialization, for the payment activity.
                if (context.getPackageManager().resolveActivity(payIntent, 0) == null) {
                    jsCallback("_tapPhoneCobroResult",
                        buildError("activity_not_resolvable", "POSActivity no resoluble"));
                    return;
                }

                MainActivity activity = (MainActivity) context;
                activity.runOnUiThread(() ->
                    activity.launchTapPhoneCobro(payIntent, new TapPhoneCobroCallback() {
                        @Override
                        public void onResult(int resultCode, Intent data) {
                            try {
                                JSONObject result = new JSONObject();

                                // RESULT_OK is -1 and RESULT_CANCELED is 0; a RESULT_OK that
                                // arrives with null data falls to the last branch and reports
                                // "ResultCode desconocido: -1".
                                if (resultCode == Activity.RESULT_OK && data != null) {
                                    // The payment app's extras names are mapped to the bridge's
                                    // JSON names: maskedPan becomes maskedCard and
                                    // authorizationCode becomes authCode.
                                    String status         = data.getStringExtra("status");
                                    String sdkTxId        = data.getStringExtra("sdkTransactionId");
                                    String maskedCard     = data.getStringExtra("maskedPan");
                                    String cardBrand      = data.getStringExtra("cardBrand");
                                    String authCode       = data.getStringExtra("authorizationCode");
                                    String declineCause   = data.getStringExtra("declineCause");
                                    String declineError   = data.getStringExtra("declineError");

                                    result.put("ok", true);
                                    // ok true only means the activity finished with RESULT_OK;
                                    // status, which defaults to UNKNOWN, and the optional decline
                                    // fields carry the payment outcome itself.
                                    result.put("status",          status != null ? status : "UNKNOWN");
                                    result.put("sdkTransactionId", sdkTxId != null ? sdkTxId : "");
                                    result.put("maskedCard",      maskedCard != null ? maskedCard : "");
                                    result.put("cardBrand",       cardBrand != null ? cardBrand : "");
                                    result.put("authCode",        authCode != null ? authCode : "");
                                    // The decline fields are added only when present, so the page
                                    // must test for the keys rather than for empty strings.
                                    if (declineCause != null) result.put("declineCause", declineCause);
                                    if (declineError != null) result.put("declineError", declineError);
                                    result.put("comandaId",       comandaId);

                                    Log.d(TAG, "[Cobro] OK status=" + status + " tx=" + sdkTxId);

                                } else if (resultCode == Activity.RESULT_CANCELED) {
                                    // A cancel can arrive without data, in which case all three
                                    // details are null and the defaults below apply.
                                    String errCode = data != null ? data.getStringExtra("errorCode") : null;
                                    String errName = data != null ? data.getStringExtra("errorName") : null;
                                    String errMsg  = data != null ? data.getStringExtra("errorMessage") : null;

                                    result.put("ok", false);
                                    result.put("error", errMsg != null ? errMsg : "Cobro cancelado");
                                    result.put("errorCode", errCode != null ? errCode : "");
                                    result.put("errorName", errName != null ? errName : "");
                                    result.put("comandaId", comandaId);
                                    Log.d(TAG, "[Cobro] CANCELED " + errCode + " " + errMsg);

                                } else {
                                    result.put("ok", false);
                                    result.put("error", "ResultCode desconocido: " + resultCode);
                                    result.put("comandaId", comandaId);
                                }

                                jsCallback("_tapPhoneCobroResult", result.toString());

                            } catch (Exception e) {
                                Log.e(TAG, "cobrar callback exception", e);
                                // Catches a failure while building or sending the result, so the
                                // page still receives a JSON error instead of waiting forever.
                                jsCallback("_tapPhoneCobroResult", buildError("callback_exception", e.getMessage()));
                            }
                        }
                    })
                );

            } catch (Exception e) {
                Log.e(TAG, "cobrar exception", e);
                jsCallback("_tapPhoneCobroResult", buildError("bridge_exception", e.getMessage()));
            }
        });
    }

    // ---- Helpers ----

    private String buildError(String code, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("error", message != null ? message : "Error desconocido");
            o.put("errorCode", code != null ? code : "unknown");
            return o.toString();
        } catch (Exception e) {
            // Fixed literal returned if building the object fails, so callers always get parseable
            // JSON.
            return "{\"ok\":false,\"error\":\"build_error_failed\"}";
        }
    }

    /**
     * Called from the worker thread and from the activity callbacks, so it posts to the WebView
     * instead of touching it directly.
     */
    private void jsCallback(String functionName, String jsonStr) {
        if (webView == null) {
            Log.w(TAG, "WebView is null, cannot deliver callback: " + functionName);
            return;
        }
        // Escapa el JSON para pasarlo como literal de cadena JS entre comillas simples
        String escaped = jsonStr
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
        // The generated code checks that the page defined the handler; if it did not, the call
        // does nothing and the result is dropped without any error.
        String js = "if(window." + functionName + ")window." + functionName
                  + "('" + escaped + "');";
        // WebView methods must run on the UI thread, so the call is posted there; the null
        // argument discards whatever value the script returns.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
