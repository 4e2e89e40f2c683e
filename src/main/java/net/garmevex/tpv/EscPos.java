package net.garmevex.tpv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Genera los bytes ESC/POS de comandas y tickets para impresoras térmicas de 32 columnas.
 * Texto en windows-1252 con la página de códigos ESC t 16, para que salgan tildes y eñes.
 */
public final class EscPos {

    private static final int COLUMNAS = 32;
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final byte[] INIT = {0x1B, 0x40, 0x1B, 0x74, 16};
    private static final byte[] FIN  = {0x1B, 0x64, 4, 0x1D, 0x56, 0x00};   // avance y corte
    private static final String RAYA = "-".repeat(COLUMNAS);

    private EscPos() {}

    /** Comanda de cocina o bebidas: sin precios. */
    public static byte[] comanda(String tipo, String mesa, String sala, JSONArray lineas, String camarero) {
        StringBuilder sb = new StringBuilder();
        sb.append(tipo.toUpperCase(Locale.ROOT)).append('\n');
        sb.append("Mesa: ").append(mesa).append("  Sala: ").append(sala).append('\n');
        sb.append("Camarero: ").append(camarero).append('\n').append(RAYA).append('\n');
        for (int i = 0; lineas != null && i < lineas.length(); i++) {
            JSONObject l = lineas.optJSONObject(i);
            if (l != null) sb.append(cantidad(l)).append(" x ").append(l.optString("nombre", "")).append('\n');
        }
        return envolver(sb);
    }

    /** Ticket de cliente: importe por línea, total y forma de pago. */
    public static byte[] ticket(String mesa, String sala, JSONArray lineas, double total, String formaPago) {
        StringBuilder sb = new StringBuilder();
        sb.append("Mesa: ").append(mesa).append("  Sala: ").append(sala).append('\n').append(RAYA).append('\n');
        for (int i = 0; lineas != null && i < lineas.length(); i++) {
            JSONObject l = lineas.optJSONObject(i);
            if (l == null) continue;
            double importe = l.optDouble("cantidad", 1) * l.optDouble("precio", 0);
            sb.append(columnas(cantidad(l) + " x " + l.optString("nombre", ""), importe(importe)));
        }
        sb.append(RAYA).append('\n').append(columnas("TOTAL", importe(total)));
        sb.append("Forma de pago: ").append(formaPago).append('\n');
        return envolver(sb);
    }

    private static String cantidad(JSONObject l) {
        double c = l.optDouble("cantidad", 1);
        return c == Math.rint(c) ? String.valueOf((long) c) : String.valueOf(c);
    }

    private static String importe(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Texto a la izquierda e importe a la derecha en una línea de 32 columnas. */
    private static String columnas(String izq, String der) {
        int max = COLUMNAS - der.length() - 1;
        if (izq.length() > max) izq = izq.substring(0, max);
        return izq + " ".repeat(COLUMNAS - izq.length() - der.length()) + der + '\n';
    }

    private static byte[] envolver(StringBuilder texto) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(INIT);
        out.writeBytes(texto.toString().getBytes(CP1252));
        out.writeBytes(FIN);
        return out.toByteArray();
    }
}
