/*
 * Stand-in for the ticket portal, which can't be had here: a small working HTTP server that answers
 * the app's own requests to it. Clients reach it as their HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=its port), so the app keeps its portal URLs; the path comes from the absolute
 * request URI. Its folder holds accounts.txt (e-mail and phone of each account) and the ticket
 * files under the pass prefix (depot/<order number>.pdf and .pkpass).
 *
 *   POST /recovery        email=… or phone=…: 200 for a known account, else 404 with a message;
 *                         a phone recovery issues a code, logged as the SMS it stands for.
 *   POST /recovery/code   code=…: 200 once for a code it issued, else 400 with a message.
 *   POST /logout          200 with a session cookie, else 401 with a message.
 *   GET  /depot/<file>    the file from the folder, 404 when absent.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PortalStub {

    private final Path folder;
    private final List<String> accounts;
    private final Set<String> issuedCodes = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public PortalStub(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.accounts = Files.readAllLines(this.folder.resolve("accounts.txt"));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        switch (path) {
            case "/recovery" -> recover(exchange, form);
            case "/recovery/code" -> {
                if (issuedCodes.remove(form.getOrDefault("code", ""))) {
                    answer(exchange, 200, "");
                } else {
                    answer(exchange, 400, "Неверный код");
                }
            }
            case "/logout" -> {
                String cookies = exchange.getRequestHeaders().getFirst("Cookie");
                if (cookies != null && cookies.matches("(.*;\\s*)?session=[^;\\s]+.*")) {
                    answer(exchange, 200, "");
                } else {
                    answer(exchange, 401, "Сессия не найдена");
                }
            }
            default -> {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (exchange.getRequestMethod().equals("GET") && file.startsWith(folder.resolve("depot"))
                        && Files.isRegularFile(file)) {
                    answer(exchange, 200, Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, "Не найдено");
                }
            }
        }
    }

    private void recover(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.get("email");
        String phone = form.get("phone");
        for (String account : accounts) {
            String[] fields = account.split("\\s+");
            if (account.startsWith("#") || fields.length < 2) continue;
            if (fields[0].equalsIgnoreCase(String.valueOf(email))) {
                System.out.println("portal: mail to " + email + ": a password recovery link");
                answer(exchange, 200, "");
                return;
            }
            if (fields[1].equals(phone)) {
                String code = String.format("%06d", random.nextInt(1_000_000));
                issuedCodes.add(code);
                System.out.println("portal: SMS to " + phone + ": code " + code);
                answer(exchange, 200, "");
                return;
            }
        }
        answer(exchange, 404, "Пользователь не найден");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
