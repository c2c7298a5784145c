// Stand-in for the game's online high-score server (communication-market.siemens.de/hs/), for local runs and tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the two requests of WappoMenuMidlet: /hs/user.asp (nick registration) and
 * /hs/hs.asp (score upload, answered with the ranking; any other path is taken as this one).
 * The phone reaches it as an HTTP proxy, so requests carry the absolute URL; only the path
 * is used. State is in memory.
 */
public class HighScoreServer {

    /** Most nicks one phone (IMEI) may hold. */
    private static final int MAX_NICKS_PER_IMEI = 3;
    private static final int NICK_LEN = 12;
    private static final int SHOWN = 4;
    private static final long SCORE_KEY = 0xA1B3D2EFL;

    private final HttpServer server;
    private final Map<String, String> owners = new HashMap<String, String>();
    private final Map<String, Integer> best = new HashMap<String, Integer>();

    private HighScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see {@link #port()}). */
    public static HighScoreServer start(int port) throws IOException {
        return new HighScoreServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("high-score stand-in on 127.0.0.1:" + start(Integer.parseInt(args[0])).port());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String imei = q.get("imei");
        String nick = hexToNick(q.get("nick"));
        String answer;
        if (ex.getRequestURI().getPath().endsWith("/hs/user.asp")) {
            answer = register(imei, nick);
        } else {
            int score = (int) (Long.parseLong(q.get("hs"), 16) ^ SCORE_KEY);
            String owner = owners.get(nick);
            if (nick.length() > 0 && (owner == null || owner.equals(imei))
                    && (!best.containsKey(nick) || best.get(nick) < score))
                best.put(nick, score);
            answer = ranking(nick);
        }
        byte[] body = answer.getBytes("ISO-8859-1");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private String register(String imei, String nick) {
        String owner = owners.get(nick);
        if (nick.length() > 0 && imei.equals(owner))
            return "registration successful";
        int held = 0;
        for (String o : owners.values())
            if (o.equals(imei))
                held++;
        if (held >= MAX_NICKS_PER_IMEI)
            return "too many nicks";
        if (nick.length() > 0 && owner == null) {
            owners.put(nick, imei);
            return "registration successful";
        }
        String base = nick.length() > 0 ? nick : "Player";
        String alt = base;
        for (int n = 1; owners.containsKey(alt); n++) {
            String digits = String.valueOf(n);
            alt = base.substring(0, Math.min(base.length(), NICK_LEN - digits.length())) + digits;
        }
        return "alternative nick:" + nickToHex(alt, 0);
    }

    /** "00", the sender's rank (8 hex digits), then four times nick (48 hex digits) and score (8). */
    private String ranking(String nick) {
        List<String> order = new ArrayList<String>(best.keySet());
        order.sort((a, b) -> best.get(a).equals(best.get(b)) ? a.compareTo(b) : Integer.compare(best.get(b), best.get(a)));
        StringBuilder sb = new StringBuilder("00").append(String.format("%08X", order.indexOf(nick) + 1));
        for (int i = 0; i < SHOWN; i++) {
            String name = i < order.size() ? order.get(i) : "";
            sb.append(nickToHex(name, NICK_LEN)).append(String.format("%08X", i < order.size() ? best.get(name) : 0));
        }
        return sb.toString();
    }

    /** Four hex digits per char, padded with "0000" to padTo chars. */
    private static String nickToHex(String nick, int padTo) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.max(nick.length(), padTo); i++)
            sb.append(String.format("%04X", i < nick.length() ? (int) nick.charAt(i) : 0));
        return sb.toString();
    }

    /**
     * Reads the client's stringToHex: four hex digits per char. A block starting with "000"
     * (a char below hex 10, such as NUL padding) ends the name.
     */
    private static String hexToNick(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length() && !hex.startsWith("000", i); i += 4)
            sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        return sb.toString();
    }
}
