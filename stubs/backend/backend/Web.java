// Backend stand-in: HTTP plumbing (form, multipart and JSON bodies), JSON replies, failures and generated PNGs.
package backend;

import com.sun.net.httpserver.HttpExchange;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONException;
import org.json.JSONObject;

final class Web {
    /** A refused call: becomes success "false" with error and error_code. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(String message, int code) { super(message); this.code = code; }
    }

    /** One parsed request: text fields, uploaded files and the base URL taken from the Host header. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String base;
        String get(String k) { String v = params.get(k); return v == null ? "" : v; }
    }

    static Req parse(HttpExchange ex, int port) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = read(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        ct = ct == null ? "" : ct;
        if (ct.toLowerCase().startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (!m.find()) throw new Fail("Multipart body without boundary", 102);
            multipart(body, m.group(1), r);
        } else if (ct.toLowerCase().contains("json") && body.length > 0) {
            try {
                JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); r.params.put(k, o.optString(k)); }
            } catch (JSONException e) { throw new Fail("Malformed JSON body", 102); }
        } else {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    static void form(String s, Map<String, String> out) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start), headEnd = indexOf(body, crlf2, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4, to = Math.max(from, next - 2);
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                byte[] content = new byte[to - from];
                System.arraycopy(body, from, content, 0, content.length);
                if (file.find()) { r.files.put(name.group(1), content); r.fileNames.put(name.group(1), file.group(1)); }
                else r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void sendJson(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSONObject from key, value pairs (org.json's put declares a checked exception). */
    static JSONObject obj(Object... kv) {
        return put(new JSONObject(), kv);
    }

    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject ok(String message, Object... kv) {
        return put(obj("success", "true", "message", message), kv);
    }

    static JSONObject failure(String error, int code) {
        return obj("success", "false", "message", error, "error", error, "error_code", code);
    }

    static JSONObject parseObject(String s) {
        try { return new JSONObject(s); } catch (JSONException e) { throw new Fail("Malformed JSON", 102); }
    }

    /** A round marker whose colour follows its name (user, provider, destination, rider-N, service-N). */
    static byte[] icon(String name) {
        Color c = name.startsWith("destination") ? new Color(0xD32F2F) : name.startsWith("provider") ? new Color(0x212121)
                : Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = pen(img);
        g.setColor(c);
        g.fillOval(4, 4, 88, 88);
        g.setColor(Color.WHITE);
        g.fillOval(34, 34, 28, 28);
        return png(img, g);
    }

    /** A small route picture: pickup (green) to drop-off (red) inside their bounding box. */
    static byte[] map(double sLat, double sLng, double dLat, double dLng) {
        int w = 320, h = 160, pad = 24;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pen(img);
        g.setColor(new Color(0xECEFF1));
        g.fillRect(0, 0, w, h);
        double minLat = Math.min(sLat, dLat), minLng = Math.min(sLng, dLng);
        double span = Math.max(1e-6, Math.max(Math.abs(sLat - dLat), Math.abs(sLng - dLng)));
        int sx = pad + (int) ((sLng - minLng) / span * (w - 2 * pad)), sy = h - pad - (int) ((sLat - minLat) / span * (h - 2 * pad));
        int dx = pad + (int) ((dLng - minLng) / span * (w - 2 * pad)), dy = h - pad - (int) ((dLat - minLat) / span * (h - 2 * pad));
        sx = Math.min(sx, w - pad); dx = Math.min(dx, w - pad); sy = Math.max(sy, pad); dy = Math.max(dy, pad);
        g.setColor(new Color(0x1976D2));
        g.setStroke(new BasicStroke(4));
        g.drawLine(sx, sy, dx, dy);
        g.setColor(new Color(0x388E3C));
        g.fillOval(sx - 8, sy - 8, 16, 16);
        g.setColor(new Color(0xD32F2F));
        g.fillOval(dx - 8, dy - 8, 16, 16);
        return png(img, g);
    }

    private static Graphics2D pen(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    private static byte[] png(BufferedImage img, Graphics2D g) {
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
