// Stand-in: servidor de tokens de Monei Pay en loopback (el servidor real no se alcanza desde aquí).
// Arranque: java stubs/MoneiTokenServer.java PUERTO   (0 = un puerto libre)
// Escribe la URL que debe recibir la propiedad monei.token.url de la app, y cada token que emite.
//
// POST {"cliente_id":"…"} → 200 {"ok":true,"token":"…"}, un token nuevo cada vez;
// cliente_id ausente o vacío → 400 {"ok":false,"error":"cliente_id requerido"}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoneiTokenServer {

    private static final String RUTA = "/functions/v1/monei-pos-token";
    private static final Pattern CLIENTE = Pattern.compile("\"cliente_id\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(RUTA, MoneiTokenServer::token);
        server.start();
        System.out.println("monei.token.url=http://localhost:" + server.getAddress().getPort() + RUTA);
    }

    private static void token(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = CLIENTE.matcher(body);
        String cliente = m.find() ? m.group(1) : "";
        if (cliente.isBlank()) {
            responder(ex, 400, "{\"ok\":false,\"error\":\"cliente_id requerido\"}");
        } else {
            String token = UUID.randomUUID().toString();
            System.out.println("token " + token + " para " + cliente);
            responder(ex, 200, "{\"ok\":true,\"token\":\"" + token + "\"}");
        }
    }

    private static void responder(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
