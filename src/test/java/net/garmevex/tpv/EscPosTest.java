package net.garmevex.tpv;

import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EscPosTest {

    private static final Charset CP1252 = Charset.forName("windows-1252");

    private static String texto(byte[] b) {
        return new String(b, CP1252);
    }

    private static JSONArray lineas() throws Exception {
        return new JSONArray("[{\"cantidad\":2,\"nombre\":\"Café\",\"precio\":1.25},"
            + "{\"cantidad\":1,\"nombre\":\"Ración de jamón\",\"precio\":12}]");
    }

    @Test
    public void comandaSinPreciosYTicketConImportes() throws Exception {
        String comanda = texto(EscPos.comanda("cocina", "5", "Terraza", lineas(), "Ana"));
        assertTrue(comanda.startsWith("\u001b@\u001bt\u0010COCINA\n"));
        assertTrue(comanda.contains("Mesa: 5  Sala: Terraza") && comanda.contains("Camarero: Ana"));
        assertTrue(comanda.contains("2 x Café\n1 x Ración de jamón\n"));
        assertFalse(comanda.contains("2.50"));
        assertTrue(comanda.endsWith("\u001dV\u0000"));

        String ticket = texto(EscPos.ticket("5", "Terraza", lineas(), 14.5, "Tarjeta"));
        assertTrue(ticket.contains("2 x Café                    2.50\n"));
        assertTrue(ticket.contains("1 x Ración de jamón        12.00\n"));
        assertTrue(ticket.contains("TOTAL                      14.50\n"));
        assertTrue(ticket.contains("Forma de pago: Tarjeta"));
    }

    @Test
    public void tildesEnWindows1252YLineasVacias() {
        byte[] b = EscPos.comanda("bebidas", "1", "Sala", null, "José");
        String t = texto(b);
        assertTrue(t.contains("BEBIDAS") && t.contains("Camarero: José\n"));
        assertFalse(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).contains("\u00c3"));  // no UTF-8
        assertFalse(t.contains(" x "));
        String ticket = texto(EscPos.ticket("1", "Sala", new JSONArray(), 0, "Efectivo"));
        assertFalse(ticket.contains(" x "));
        assertTrue(ticket.contains("TOTAL                       0.00"));
    }
}
