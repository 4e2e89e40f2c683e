/*
 * Tests PaymentBridge's inicializarPos and cobrar through the GarmevexTapPhone object. Each call
 * checks its JSON and that the package and its activity are installed. It then launches
 * InitActivity or POSActivity for a result and posts a JSON outcome to the page as
 * _tapPhoneInitResult or _tapPhoneCobroResult. Validation and installation failures report their
 * own errorCode without starting any activity. The success tests answer the launched activity
 * through Tpv.contestar and inspect both the outgoing Intent extras and the returned JSON.
 */
package net.garmevex.tpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cobros Tap on Phone desde la página, por el bridge "GarmevexTapPhone" de MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentBridgeTest {

    private static final String PKG = "get.tap.on.phone";
    private static final String INIT = "com.dejamobile.cbp.sps.app.InitActivity";
    private static final String POS = "com.dejamobile.cbp.sps.app.POSActivity";
    /**
     * merchantId 0 counts as present: the init test sends it and expects 0, not the -1 default, in
     * the Intent.
     */
    private static final String CREDS =
        "\"userToken\":\"tok\",\"userId\":7,\"merchantId\":0,\"operationMetadata\":\"meta\"";

    private MainActivity activity;
    private PaymentBridge bridge;

    @Before
    public void arrancar() {
        activity = Tpv.arrancar();
        bridge = Tpv.bridge(activity, "GarmevexTapPhone");
    }

    /**
     * A failing call launches nothing, so waiting on the bridge is enough before the posted result
     * is read.
     */
    private JSONObject init(String json) throws Exception {
        bridge.inicializarPos(json);
        Tpv.esperar(bridge);
        return Tpv.resultado(activity, "_tapPhoneInitResult");
    }

    private JSONObject cobro(String json) throws Exception {
        bridge.cobrar(json);
        Tpv.esperar(bridge);
        return Tpv.resultado(activity, "_tapPhoneCobroResult");
    }

    /** Lanza la actividad de la APK y le hace contestar con el resultado dado. */
    private Intent contestar(Runnable llamada, int code, Intent data) throws Exception {
        // The call runs first so that there is a started activity for Tpv.contestar to answer, and
        // the Intent that was launched is returned for checks.
        llamada.run();
        return Tpv.contestar(activity, bridge, code, data);
    }

    @Test
    public void isInstalledSegunElPaquete() {
        // isInstalled depends only on the package being present, because apkAusenteOSinActividad
        // installs PKG with no activities.
        assertFalse(bridge.isInstalled());
        Tpv.instalar(PKG, INIT, POS);
        assertTrue(bridge.isInstalled());
    }

    @Test
    public void inicializarPosLanzaInitActivityYContestaOk() throws Exception {
        Tpv.instalar(PKG, INIT, POS);
        Intent i = contestar(() -> bridge.inicializarPos("{" + CREDS + "}"), Activity.RESULT_OK, null);
        assertEquals(INIT, i.getComponent().getClassName());
        // A default of -1 would expose a missing extra, which proves userId and merchantId are
        // both sent as ints.
        assertEquals(7, i.getIntExtra("userId", -1));
        assertEquals(0, i.getIntExtra("merchantId", -1));
        assertEquals("tok", i.getStringExtra("userToken"));
        assertEquals("meta", i.getStringExtra("operationMetadata"));
        assertEquals("{\"ok\":true}", Tpv.resultado(activity, "_tapPhoneInitResult").toString());
    }

    @Test
    public void cobrarLanzaPosActivityYDevuelveLaOperacion() throws Exception {
        Tpv.instalar(PKG, INIT, POS);
        Intent data = new Intent().putExtra("status", "APPROVED").putExtra("sdkTransactionId", "tx1")
            .putExtra("maskedPan", "****1234").putExtra("cardBrand", "VISA").putExtra("authorizationCode", "A1");
        Intent i = contestar(() -> bridge.cobrar("{" + CREDS + ",\"importeCentimos\":1250,\"comandaId\":\"c9\"}"),
            Activity.RESULT_OK, data);
        assertEquals(POS, i.getComponent().getClassName());
        // The amount is sent in cents, the currency is fixed at EUR, and the transaction type is
        // PURCHASE.
        assertEquals(1250, i.getIntExtra("amount", 0));
        assertEquals("EUR", i.getStringExtra("currency"));
        assertEquals("PURCHASE", i.getStringExtra("transactionType"));
        assertEquals("tok", i.getStringExtra("userToken"));
        JSONObject r = Tpv.resultado(activity, "_tapPhoneCobroResult");
        assertTrue(r.getBoolean("ok"));
        assertEquals("APPROVED", r.getString("status"));
        assertEquals("tx1", r.getString("sdkTransactionId"));
        // The result renames maskedPan to maskedCard and authorizationCode to authCode. It also
        // carries the comandaId from the request, because the activity's result never contains
        // one.
        assertEquals("****1234", r.getString("maskedCard"));
        assertEquals("VISA", r.getString("cardBrand"));
        assertEquals("A1", r.getString("authCode"));
        assertEquals("c9", r.getString("comandaId"));
        // Decline fields are left out when the result Intent does not carry them.
        assertFalse(r.has("declineCause") || r.has("declineError"));
    }

    @Test
    public void validacionesEnOrden() throws Exception {
        Tpv.instalar(PKG, INIT, POS);
        // The cases are ordered so that each input fails only at the named check: an empty
        // userToken, a missing userId, a non-numeric merchantId, a missing operationMetadata, and
        // then text that does not parse as JSON.
        String[][] initCasos = {
            {"{\"userToken\":\"\",\"userId\":1,\"merchantId\":1,\"operationMetadata\":\"m\"}", "usertoken_required"},
            {"{\"userToken\":\"t\",\"merchantId\":1,\"operationMetadata\":\"m\"}", "userid_required"},
            {"{\"userToken\":\"t\",\"userId\":1,\"merchantId\":\"x\",\"operationMetadata\":\"m\"}", "merchantid_required"},
            {"{\"userToken\":\"t\",\"userId\":1,\"merchantId\":1}", "operationmetadata_required"},
            {"no es json", "bridge_exception"}};
        for (String[] c : initCasos) {
            JSONObject r = init(c[0]);
            assertFalse(r.getBoolean("ok"));
            assertEquals(c[0], c[1], r.getString("errorCode"));
        }
        // For cobro, a missing token is reported before the other fields. Credentials without
        // operationMetadata give creds_incomplete. An importeCentimos of 0, or none at all, gives
        // amount_invalid. A JSON array in place of an object gives bridge_exception.
        String[][] cobroCasos = {
            {"{\"userId\":1,\"importeCentimos\":5}", "usertoken_required"},
            {"{\"userToken\":\"t\",\"userId\":1,\"merchantId\":1,\"importeCentimos\":5}", "creds_incomplete"},
            {"{" + CREDS + ",\"importeCentimos\":0}", "amount_invalid"},
            {"{" + CREDS + "}", "amount_invalid"},
            {"[]", "bridge_exception"}};
        for (String[] c : cobroCasos) assertEquals(c[0], c[1], cobro(c[0]).getString("errorCode"));
        // None of the rejected calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void apkAusenteOSinActividad() throws Exception {
        String cobro = "{" + CREDS + ",\"importeCentimos\":100}";
        // Without the package, both calls report apk_not_installed. With the package but without
        // InitActivity or POSActivity, they report activity_not_resolvable.
        assertEquals("apk_not_installed", init("{" + CREDS + "}").getString("errorCode"));
        assertEquals("apk_not_installed", cobro(cobro).getString("errorCode"));
        Tpv.instalar(PKG);
        assertEquals("activity_not_resolvable", init("{" + CREDS + "}").getString("errorCode"));
        assertEquals("activity_not_resolvable", cobro(cobro).getString("errorCode"));
    }

    @Test
    public void inicializacionFallidaLlevaLosCamposDeError() throws Exception {
        Tpv.instalar(PKG, INIT, POS);
        contestar(() -> bridge.inicializarPos("{" + CREDS + "}"), Activity.RESULT_CANCELED,
            new Intent().putExtra("errorCode", "E12").putExtra("errorName", "NFC_OFF").putExtra("errorMessage", "NFC apagado"));
        JSONObject r = Tpv.resultado(activity, "_tapPhoneInitResult");
        // A cancelled init takes its error text from errorMessage and copies errorCode and
        // errorName.
        assertEquals("{\"ok\":false,\"error\":\"NFC apagado\",\"errorCode\":\"E12\",\"errorName\":\"NFC_OFF\"}", r.toString());
        contestar(() -> bridge.inicializarPos("{" + CREDS + "}"), Activity.RESULT_CANCELED, null);
        r = Tpv.resultado(activity, "_tapPhoneInitResult");
        // When no result Intent comes back, errorCode and errorName become empty strings and the
        // error text falls back to the default.
        assertEquals("{\"ok\":false,\"error\":\"Inicialización fallida\",\"errorCode\":\"\",\"errorName\":\"\"}", r.toString());
    }

    @Test
    public void denegadoCanceladoYCodigoDesconocido() throws Exception {
        Tpv.instalar(PKG, INIT, POS);
        String cobro = "{" + CREDS + ",\"importeCentimos\":300,\"comandaId\":\"c1\"}";
        contestar(() -> bridge.cobrar(cobro), Activity.RESULT_OK,
            new Intent().putExtra("status", "DECLINED").putExtra("declineCause", "51").putExtra("declineError", "Fondos"));
        JSONObject r = Tpv.resultado(activity, "_tapPhoneCobroResult");
        // ok reflects RESULT_OK, not card approval: a DECLINED status still has ok true, with the
        // decline cause and message added.
        assertTrue(r.getBoolean("ok"));
        assertEquals("DECLINED", r.getString("status"));
        assertEquals("51", r.getString("declineCause"));
        assertEquals("Fondos", r.getString("declineError"));

        contestar(() -> bridge.cobrar(cobro), Activity.RESULT_CANCELED, null);
        assertEquals("{\"ok\":false,\"error\":\"Cobro cancelado\",\"errorCode\":\"\",\"errorName\":\"\",\"comandaId\":\"c1\"}",
            Tpv.resultado(activity, "_tapPhoneCobroResult").toString());

        // Result code 5 is neither OK nor CANCELED, so the error names the raw code and has no
        // errorCode or errorName fields.
        contestar(() -> bridge.cobrar(cobro), 5, new Intent());
        assertEquals("{\"ok\":false,\"error\":\"ResultCode desconocido: 5\",\"comandaId\":\"c1\"}",
            Tpv.resultado(activity, "_tapPhoneCobroResult").toString());
    }
}
