/*
 * Runs a one-shot HTTP listener on the loopback address that receives the browser's redirect,
 * checks its query with CallbackParser against the session state, and answers with a styled HTML
 * page. start must run first: it returns the OS-chosen port, which goes into the redirect URL, and
 * awaitResult then blocks on the shared future. A request that parses, whatever its outcome,
 * completes the future and starts close on a separate thread. A request that fails to parse gets a
 * 400 page and leaves the listener running for another try. close is synchronized and idempotent,
 * so both the stop thread and the owner may call it.
 */
package org.valdato.vvk2.authmod.pairing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@code com.sun.net.httpserver.HttpServer} на loopback-адресе, обслуживающий {@code GET /callback?…}.
 * После первого валидного callback'а закрывается; ожидание результата — {@link #awaitResult(Duration)}.
 *
 * <p>Сервер bind'ится на порт {@code 0} + {@link InetAddress#getLoopbackAddress()}: ОС выделяет
 * эфемерный порт, {@code 0.0.0.0} не используется.
 *
 * <p>Результат хранится в {@link CompletableFuture}, который завершается на первом валидном ответе.
 */
public final class LoopbackServer implements AutoCloseable {

    /**
     * Fixed for the whole session; each incoming query is checked against it.
     */
    private final String state;
    /**
     * Shared between the handler thread, which completes it, and the thread blocked in
     * awaitResult.
     */
    private final CompletableFuture<PairingResult> result = new CompletableFuture<>();

    private HttpServer server;
    private ExecutorService executor;

    public LoopbackServer(String state) {
        this.state = state;
    }

    /**
     * Стартует loopback-листенер и возвращает выделенный ОС порт.
     *
     * <p>Бросает {@link IOException}, если не удалось открыть сокет.
     */
    public int start() throws IOException {
        // Backlog 0 asks HttpServer for the system default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Один поток-демон, чтобы забытый listener не блокировал выход JVM.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "vvk-loopback");
            t.setDaemon(true);
            return t;
        });
        // Must be set before start; the single worker runs requests one at a time.
        server.setExecutor(executor);
        server.createContext("/callback", exchange -> {
            // The raw query keeps its percent-encoding because CallbackParser splits on & before
            // decoding, so an encoded & inside a value cannot split it. With no query this is
            // null, and parsing fails with "missing state".
            String query = exchange.getRequestURI().getRawQuery();
            try {
                PairingResult outcome = CallbackParser.parse(query, state);
                // The page is written before the stop thread starts, so the browser receives it
                // before the server shuts down.
                respond(exchange, 200, statusPage(outcome));
                // Повторный complete() на уже завершённом future ничего не меняет.
                result.complete(outcome);
                // Сервер останавливаем из отдельного потока, а не из потока обработчика.
                new Thread(this::close, "vvk-loopback-stop").start();
            } catch (CallbackParser.CallbackException ex) {
                // A bad request leaves the future and the server untouched, so a later valid
                // callback can still finish the session.
                respond(exchange, 400, errorPage(ex.getMessage()));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Блокирующе ждёт первого валидного callback'а, таймаут — {@code timeout}.
     *
     * @throws TimeoutException если callback не пришёл за {@code timeout}
     * @throws InterruptedException если поток прерван во время ожидания
     */
    public PairingResult awaitResult(Duration timeout) throws TimeoutException, InterruptedException {
        try {
            // Converted to milliseconds for the timed get; an unfinished future at the deadline
            // raises TimeoutException.
            return result.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            // Rethrows an ExecutionException unchecked, keeping its cause.
            throw new IllegalStateException(ex.getCause());
        }
    }

    /** Закрывает сервер и его executor. Idempotent. */
    @Override
    public synchronized void close() {
        // Fields are nulled after stopping, so a second call skips both blocks.
        if (server != null) {
            // 0 — останавливать без ожидания активных обменов.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            // shutdownNow interrupts the daemon worker instead of waiting for queued tasks.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * HTML-страница ответа по {@link PairingResult}; ник экранируется через {@link #escapeHtml(String)}.
     */
    private static String statusPage(PairingResult outcome) {
        // Each outcome gets its own colour, glyph and text; nick and expected come from the query
        // and are escaped before they go into the HTML.
        return switch (outcome.outcome()) {
            case OK -> renderPage("#3ddc84", "✓", "Устройство привязано",
                    "Ключ привязан к аккаунту <b>" + escapeHtml(outcome.nick()) + "</b>.<br>Вернись в Minecraft — заходить на сервер теперь можно без пароля.");
            case NICK_MISMATCH -> renderPage("#ffcc4d", "!", "Ник не совпадает",
                    "На сайте ты залогинен как <b>" + escapeHtml(outcome.expected()) + "</b>, но в игру зашёл под другим ником.<br>Залогинься на сайте под своим игровым ником и повтори привязку в Minecraft.");
            case DENIED -> renderPage("#ff6b6b", "✕", "Привязка отклонена",
                    "Запрос на привязку был отклонён.<br>Вернись в Minecraft и попробуй ещё раз.");
        };
    }

    private static String errorPage(String reason) {
        // The reason is the exception message, which can carry the raw status value from the query
        // (e.g. "unknown status: x"), so it is escaped.
        return renderPage("#ff6b6b", "✕", "Некорректный запрос",
                "Не удалось обработать привязку" + (reason == null ? "" : " (" + escapeHtml(reason) + ")") + ".<br>Вернись в Minecraft и попробуй ещё раз.");
    }

    private static String renderPage(String accent, String glyph, String heading, String body) {
        // The heading is escaped here, but body is inserted as-is because callers pass markup like
        // <b> and <br> with their dynamic parts already escaped.
        return "<!doctype html><html lang=\"ru\"><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>VVK2</title></head>"
                + "<body style=\"margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;"
                + "background:#0e0f13;color:#e7e7ea;font-family:system-ui,Segoe UI,Roboto,Arial,sans-serif;\">"
                + "<div style=\"max-width:420px;padding:40px 32px;margin:16px;text-align:center;"
                + "background:#181a20;border:1px solid #262832;border-radius:16px;"
                + "box-shadow:0 12px 40px rgba(0,0,0,.45);\">"
                + "<div style=\"width:64px;height:64px;margin:0 auto 20px;border-radius:50%;display:flex;"
                + "align-items:center;justify-content:center;font-size:34px;font-weight:700;color:#0e0f13;"
                + "background:" + accent + ";\">" + glyph + "</div>"
                + "<div style=\"font-size:13px;letter-spacing:.18em;text-transform:uppercase;color:#8a8d99;"
                + "margin-bottom:10px;\">VVK2</div>"
                + "<h1 style=\"margin:0 0 14px;font-size:22px;font-weight:600;color:" + accent + ";\">"
                + escapeHtml(heading) + "</h1>"
                + "<p style=\"margin:0;font-size:15px;line-height:1.55;color:#b6b9c4;\">" + body + "</p>"
                + "</div></body></html>";
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        // The extra 8 chars leave room for a few entity expansions without regrowing.
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] resp = body.getBytes(StandardCharsets.UTF_8);
        // The declared charset matches the UTF-8 bytes built above.
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        // The length is in bytes, not chars; Cyrillic text takes two bytes per letter, so
        // body.length() would be too short.
        exchange.sendResponseHeaders(code, resp.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(resp);
        }
    }
}
