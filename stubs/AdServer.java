/*
 * A plain stand-in for the Rennefen ad server, which can't be had here: it is not the real ad
 * service, only enough of one for the library's jobs to run end to end. JDK only.
 *
 *   java stubs/AdServer.java PORT SITE_ID API_KEY
 *
 * It listens on localhost:PORT. The library's URLs name http://cpactions.com; an app's JVM reaches
 * this stand-in through the standard proxy setting -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 * A request checks out when its site_id is SITE_ID and its "hash" is the md5 that Req computes
 * with API_KEY. It prints one line for each request it answers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AdServer {

    /** The lines printed so far, one for each request answered. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** The seconds until a banner's next refresh, as each banner answer gives them. */
    public static volatile int timeout = 30;

    private static final String HOST = "http://cpactions.com";
    private static final Pattern IMAGE = Pattern.compile("/stub/banner/(\\d+)_(\\d+)x(\\d+)\\.png");
    private static final Color[] COLOURS = { Color.BLUE, Color.RED, Color.GREEN, Color.ORANGE, Color.MAGENTA };

    private final int siteId;
    private final String apiKey;

    private AdServer(int siteId, String apiKey) {
        this.siteId = siteId;
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        AdServer ads = new AdServer(Integer.parseInt(args[1]), args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1.0/clk/sdk/display", ads::banner);
        server.createContext("/api/v1.0/clk/sdk/offerwall", ads::wall);
        server.createContext("/api/v1.0/clk/track/event", ads::track);
        server.createContext("/stub/banner/", ads::image);
        server.start();
        System.out.println("AdServer stand-in on localhost:" + port + " for site " + args[1]);
    }

    private void banner(HttpExchange ex) throws IOException {
        Map<String, String> req = parse(ex);
        String size = "\"stageWidth\":" + req.get("width") + ",\"stageHeight\":" + req.get("height");
        if (!checksOut(req)) {
            answer(ex, req, "no banner", 200, "application/json", "{\"banner_id\":0," + size + "}");
            return;
        }
        int bannerId = Integer.parseInt(req.get("ad_id"));
        if (bannerId == 0)
            bannerId = 1;
        String image = HOST + "/stub/banner/" + bannerId + "_" + req.get("width") + "x" + req.get("height") + ".png";
        String link = HOST + "/stub/click?site_id=" + siteId + "&ad_id=" + bannerId
                + "&user_id=" + req.get("user_id") + "&sub_id=" + req.get("sub_id");
        answer(ex, req, "banner " + bannerId, 200, "application/json", "{\"banner_id\":" + bannerId
                + ",\"image\":\"" + image + "\",\"link\":\"" + link + "\",\"timeout\":" + timeout + "," + size + "}");
    }

    private void image(HttpExchange ex) throws IOException {
        Matcher m = IMAGE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            answer(ex, null, "not found", 404, "text/plain", "");
            return;
        }
        BufferedImage img = new BufferedImage(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(COLOURS[Integer.parseInt(m.group(1)) % COLOURS.length]);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        answer(ex, null, "png " + img.getWidth() + "x" + img.getHeight(), 200, "image/png", png.toByteArray());
    }

    private void wall(HttpExchange ex) throws IOException {
        Map<String, String> req = parse(ex);
        if (!checksOut(req)) {
            answer(ex, req, "refused", 403, "text/plain", "");
            return;
        }
        answer(ex, req, "page", 200, "text/html", "<html><body><h1>" + req.get("event") + "</h1><p>site "
                + siteId + ", user " + req.get("user_id") + "</p></body></html>");
    }

    private void track(HttpExchange ex) throws IOException {
        Map<String, String> req = parse(ex);
        if (!checksOut(req)) {
            answer(ex, req, "refused", 403, "text/plain", "");
            return;
        }
        answer(ex, req, "recorded order=" + req.get("order_id") + " price=" + req.get("price") + " currency="
                + req.get("currency"), 200, "application/json", "{\"status\":\"ok\"}");
    }

    private boolean checksOut(Map<String, String> req) {
        String signed = "ad_id={" + req.get("ad_id") + "}android_id={" + req.get("android_id")
                + "}currency={" + req.get("currency") + "}device_id={" + req.get("device_id")
                + "}event={" + req.get("event") + "}mac={" + req.get("mac")
                + "}order_id={" + req.get("order_id") + "}price={" + req.get("price")
                + "}api_key={" + apiKey + "}";
        return String.valueOf(siteId).equals(req.get("site_id")) && md5(signed).equals(req.get("hash"));
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange ex, Map<String, String> req, String result, int code, String type,
            String body) throws IOException {
        answer(ex, req, result, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, Map<String, String> req, String result, int code, String type,
            byte[] body) throws IOException {
        String line = ex.getRequestURI().getPath();
        if (req != null)
            line += " event=" + req.get("event") + " site=" + req.get("site_id") + " user=" + req.get("user_id");
        line += " -> " + result;
        requests.add(line);
        System.out.println(line);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The fields of the request's flat JSON object, each as its text. */
    private static Map<String, String> parse(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Map<String, String> fields = new HashMap<>();
        int[] at = { 1 };
        while (at[0] < s.length() && s.charAt(at[0]) != '}') {
            String key = string(s, at);
            at[0]++; // ':'
            String value;
            if (s.charAt(at[0]) == '"') {
                value = string(s, at);
            } else {
                int end = at[0];
                while (",}".indexOf(s.charAt(end)) < 0)
                    end++;
                value = s.substring(at[0], end).trim();
                at[0] = end;
            }
            fields.put(key, value);
            if (s.charAt(at[0]) == ',')
                at[0]++;
        }
        return fields;
    }

    /** The JSON string that starts at at[0], unescaped; at[0] moves past it. */
    private static String string(String s, int[] at) {
        StringBuilder out = new StringBuilder();
        int i = at[0] + 1;
        for (char c = s.charAt(i); c != '"'; c = s.charAt(++i)) {
            if (c == '\\') {
                c = s.charAt(++i);
                switch (c) {
                    case 'u': c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    default: break; // \" \\ \/
                }
            }
            out.append(c);
        }
        at[0] = i + 1;
        return out.toString();
    }
}
