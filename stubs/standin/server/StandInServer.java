// Stand-in for the back-end server: HTTP frames, the REST scheduling endpoint, logos and the KronosNET receiver.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.w3c.dom.Element;

/**
 * Answers the app's frames on POST to any path, GET /kms-api/v2/inspections/get_scheduling_data and the logo
 * paths, and takes KronosNET lines on a TCP port. Start it in-process with start(0, 0), or from a command:
 * {@code StandInServer <httpPort> <kronosPort> [encryptionPassword]}.
 */
public class StandInServer {
    private final StandInData data = new StandInData();
    private final Map<String, byte[]> sessions = new HashMap<>();   // ticket (hex) -> current IV, null in plain sessions
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private volatile String encryptionPassword = "";
    private volatile boolean failing;
    private HttpServer http;
    private KronosReceiver kronos;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        if (args.length > 2) server.setEncryptionPassword(args[2]);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 5555);
        System.out.println("Stand-in server: frames at " + server.getBaseUrl() + "koios, REST at " + server.getBaseUrl()
                + ", KronosNET at 127.0.0.1:" + server.getKronosPort() + (args.length > 2 ? ", encrypted" : ", plain"));
    }

    /** Listens on the loopback interface; port 0 picks a free port (see getHttpPort, getKronosPort). */
    public void start(int httpPort, int kronosPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        kronos = new KronosReceiver(kronosPort, data);
        kronos.start();
    }

    public void stop() {
        http.stop(0);
        kronos.close();
    }

    public int getHttpPort() { return http.getAddress().getPort(); }
    public int getKronosPort() { return kronos.getPort(); }
    public String getBaseUrl() { return "http://127.0.0.1:" + getHttpPort() + "/"; }
    public StandInData getData() { return data; }

    /** The server's encryption password, the same setting as the app's; empty = plain frames only. */
    public void setEncryptionPassword(String password) { encryptionPassword = password == null ? "" : password; }

    /** While true every HTTP request is answered with status 500. */
    public void setFailing(boolean failing) { this.failing = failing; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String path = ex.getRequestURI().getPath();
            if (failing) {
                reply(ex, 500, "text/plain", new byte[0]);
            } else if (!ex.getRequestMethod().equals("GET")) {
                boolean json = !body.startsWith("<");
                String frame;
                try {
                    JsonObject o = json ? gson.fromJson(body, JsonObject.class) : null;
                    frame = answerFrame(json ? o.get("data").getAsString() : body,
                            json && o.has("koios-agency") ? o.get("koios-agency").getAsString() : "");
                } catch (Exception e) {
                    frame = errorFrame(950);
                }
                reply(ex, 200, json ? "application/json; charset=utf-8" : "text/xml; charset=utf-8",
                        (json ? gson.toJson(Collections.singletonMap("data", frame)) : frame).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/kms-api/v2/inspections/get_scheduling_data")) {
                Map<String, String> query = new HashMap<>();
                for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
                    if (pair.contains("=")) query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
                int worker;
                try {
                    worker = Integer.parseInt(query.getOrDefault("worker_id", ""));
                } catch (NumberFormatException e) {
                    worker = 0;
                }
                reply(ex, 200, "application/json; charset=utf-8", data.schedule(ex.getRequestHeaders().getFirst("AGENCY"), worker,
                        query.get("date_time_begin_control"), query.get("date_time_end_control")).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/mobile_logos/") || path.contains("/public/images/agencies/")) {
                BufferedImage logo = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) logo.setRGB(x, y, Color.decode(data.color()).getRGB());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(logo, "png", png);
                reply(ex, 200, "image/png", png.toByteArray());
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes one request frame (ticket, IV chain, decrypt, decompress), has it answered and encodes the reply frame. */
    private synchronized String answerFrame(String xml, String agency) throws Exception {
        Element q = StandInData.parseXml(xml);
        int qt = Integer.parseInt(child(q, "qt")), f = Integer.parseInt(child(q, "f"));
        byte[] ticket = Base64.getMimeDecoder().decode(child(q, "t")), d = Base64.getMimeDecoder().decode(child(q, "d"));
        data.received(qt);
        if (qt == 520) {
            byte[] newTicket = randomBytes(), iv = randomBytes();
            sessions.put(hex(newTicket), iv);
            return frame(520, 0, newTicket, ("<Result>True</Result>" + StandInData.el("IV", Base64.getEncoder().encodeToString(iv))).getBytes(StandardCharsets.UTF_8));
        }
        String key = hex(ticket);
        if ((f & 2) != 0) {
            if (encryptionPassword.isEmpty()) return errorFrame(3);
            if (sessions.get(key) == null) return errorFrame(1);
            try {
                byte[] plain = cipher(Cipher.DECRYPT_MODE, sessions.get(key), d);
                sessions.put(key, Arrays.copyOfRange(d, d.length - 16, d.length));
                d = plain;
            } catch (GeneralSecurityException | RuntimeException e) {
                sessions.remove(key);
                return errorFrame(3);
            }
        } else {
            if (!encryptionPassword.isEmpty()) return errorFrame(4);
            if (!sessions.containsKey(key)) {
                ticket = randomBytes();
                key = hex(ticket);
                sessions.put(key, null);
            }
        }
        if ((f & 1) != 0) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(d))) {
                d = in.readAllBytes();
            } catch (IOException e) {
                return errorFrame(3);
            }
        }
        String answer;
        try {
            answer = data.answer(qt, new String(d, StandardCharsets.UTF_8), agency);
        } catch (Exception e) {
            if ((f & 2) == 0) throw e;
            sessions.remove(key);   // a payload that decrypts to no XML: the IV chain is broken
            return errorFrame(3);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        int flags = 0;
        if ((f & 1) != 0 && answer.length() > 150) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(out);
            }
            out = zipped.toByteArray();
            flags |= 1;
        }
        if ((f & 2) != 0) {
            out = cipher(Cipher.ENCRYPT_MODE, sessions.get(key), out);
            sessions.put(key, Arrays.copyOfRange(out, out.length - 16, out.length));
            flags |= 2;
        }
        return frame(qt, flags, ticket, out);
    }

    private byte[] cipher(int mode, byte[] iv, byte[] input) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(encryptionPassword.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(iv));
        return c.doFinal(input);
    }

    private static String errorFrame(int code) {
        return frame(0, 0, new byte[0], ("<Result>False</Result>" + StandInData.el("ErrorCode", code)).getBytes(StandardCharsets.UTF_8));
    }

    private static String frame(int qt, int flags, byte[] ticket, byte[] payload) {
        return "<?xml version='1.0' encoding='UTF-8'?><q><qt>" + qt + "</qt><f>" + flags + "</f><t>" + Base64.getEncoder().encodeToString(ticket)
                + "</t><d>" + Base64.getEncoder().encodeToString(payload) + "</d></q>";
    }

    private static String child(Element e, String name) {
        for (Element c : StandInData.children(e)) if (c.getTagName().equalsIgnoreCase(name)) return c.getTextContent().trim();
        return "";
    }

    private byte[] randomBytes() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
