// Stand-in for the game's server at CallbackUrl: it reads the purchase callback that the SDK posts
// (OrderID, packageName, productId, sign, d) and answers code "0000" with msg and CpProductId when
// the callback is well formed and d is the purchase it names, code "1001" with msg otherwise.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {

    private final HttpServer server;

    private GameServer(HttpServer server) {
        this.server = server;
    }

    /** Listens at the port and path of callbackUrl, on this machine. */
    public static GameServer start(String callbackUrl) throws IOException {
        URI uri = URI.create(callbackUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] answer = answer(body).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return new GameServer(server);
    }

    static String answer(String body) {
        Map<String, String> reply = new LinkedHashMap<String, String>();
        reply.put("code", "1001");
        try {
            JSONObject callback = new JSONObject(body);
            JSONObject purchase = new JSONObject(new String(
                    Base64.getMimeDecoder().decode(callback.getString("d")), StandardCharsets.UTF_8));
            boolean wellFormed = !callback.getString("sign").isEmpty()
                    && callback.getString("OrderID").equals(purchase.getString("orderId"))
                    && callback.getString("packageName").equals(purchase.getString("packageName"))
                    && callback.getString("productId").equals(purchase.getString("productId"));
            if (wellFormed) {
                reply.put("code", "0000");
                reply.put("msg", "Purchase delivered");
                reply.put("CpProductId", purchase.getString("productId"));
            } else {
                reply.put("msg", "Purchase does not match its data");
            }
        } catch (Exception e) {
            reply.put("msg", "Bad purchase callback: " + e.getMessage());
        }
        return new JSONObject(reply).toString();
    }

    public void stop() {
        server.stop(0);
    }
}
