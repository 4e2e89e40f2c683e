package net.garmevex.tpv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import net.nyx.printerservice.print.IPrinterService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Ayudas de los tests: arranque de MainActivity como lo hace la app y espera de los bridges. */
final class Tpv {

    private Tpv() {}

    static MainActivity arrancar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** El servicio Nyx del dispositivo: lo que recibe va a destino. */
    static void conNyx(ByteArrayOutputStream destino) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("net.nyx.printerservice", "PrinterService"),
            new IPrinterService.Stub() {
                @Override public void printEscposData(byte[] data) { destino.writeBytes(data); }
                @Override public void printEndAutoOut() {}
            });
    }

    /** Arranca un stand-in de stubs/ como dice el README: java stubs/FICHERO ARG. */
    static Process standIn(String fichero, String arg) throws Exception {
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/" + fichero, arg).redirectErrorStream(true).start();
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity activity, String nombre) {
        return (T) shadowOf(activity.getWebView()).getJavascriptInterface(nombre);
    }

    /** Otra app del dispositivo: el paquete y sus actividades. */
    static void instalar(String paquete, String... actividades) {
        PackageInfo info = new PackageInfo();
        info.packageName = paquete;
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        for (String a : actividades) pm.addActivityIfNotPresent(new ComponentName(paquete, a));
    }

    /** Espera a que el executor del bridge acabe lo pendiente y vacía el looper principal. */
    static void esperar(Object bridge) throws Exception {
        Field f = bridge.getClass().getDeclaredField("executor");
        f.setAccessible(true);
        ExecutorService ex = (ExecutorService) f.get(bridge);
        long fin = System.currentTimeMillis() + 20000;
        if (ex instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) ex;
            // Quieto tres vueltas seguidas: una tarea recién entregada a un hilo aún no cuenta.
            for (int quieto = 0; quieto < 3 && System.currentTimeMillis() < fin; Thread.sleep(20))
                quieto = tpe.getActiveCount() == 0 && tpe.getCompletedTaskCount() == tpe.getTaskCount() ? quieto + 1 : 0;
        } else {
            ex.submit(() -> {}).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** La otra app contesta con code y data a la actividad que el bridge lanzó; devuelve el intent lanzado. */
    static Intent contestar(MainActivity activity, Object bridge, int code, Intent data) throws Exception {
        esperar(bridge);
        ShadowActivity sa = shadowOf(activity);
        Intent lanzado = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(lanzado, code, data);
        esperar(bridge);
        return lanzado;
    }

    /** El JSON que el último window.funcion('…') evaluado en el WebView entregó a la página. */
    static JSONObject resultado(MainActivity activity, String funcion) throws Exception {
        String js = shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js != null && js.contains("window." + funcion + "('"));
        String arg = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        return new JSONObject(arg.replace("\\'", "'").replace("\\\\", "\\"));
    }
}
