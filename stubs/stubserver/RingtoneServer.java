package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's ringtone server, which can't be had: a small HTTP server started
 * in-process on the port of the "host" in endpoints.properties. It answers every request the app
 * builds (config, country lookup, ringtone lists, suggestions, search, collections, keywords,
 * notifies, more apps, origin storage, hits, logs, feedback, remote-config key/values, images and
 * audio under /ringstorage/) from the records in stubs/stubserver/data.txt, computing each answer
 * from the request, and keeps the requests it received for tests to look at.
 */
public class RingtoneServer {
    private static RingtoneServer running;
    private final Map<String, List<String[]>> data = new HashMap<>();
    private final List<String> requests;
    private final Set<String> failing;
    private final Gson gson = new Gson();

    /**
     * Starts the server once (later calls return the running one).
     */
    public static synchronized RingtoneServer start() {
        if (running == null) {
            running = new RingtoneServer();
        }
        return running;
    }

    /**
     * Robolectric loads this class once per sandbox: the first instance binds the port, and every
     * instance shares its request log and failing hosts through the system properties.
     */
    @SuppressWarnings("unchecked")
    private RingtoneServer() {
        synchronized (System.getProperties()) {
            Object[] shared = (Object[]) System.getProperties().get("stubserver.shared");
            if (shared == null) {
                shared = new Object[]{Collections.synchronizedList(new ArrayList<String>()), ConcurrentHashMap.newKeySet()};
                try (InputStream in = RingtoneServer.class.getClassLoader().getResourceAsStream("endpoints.properties")) {
                    for (String line : Files.readAllLines(Paths.get(System.getProperty("user.dir"), "stubs", "stubserver", "data.txt"))) {
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            String[] fields = line.split("\\|", -1);
                            data.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
                        }
                    }
                    Properties setting = new Properties();
                    setting.load(in);
                    URI host = URI.create(setting.getProperty("host"));
                    HttpServer server = null;
                    // Another run on this machine may hold the port: wait for it (at most 5 minutes).
                    for (int tries = 0; server == null; tries++) {
                        try {
                            server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
                        } catch (BindException e) {
                            if (tries == 300) {
                                throw e;
                            }
                            Thread.sleep(1000);
                        }
                    }
                    server.createContext("/", this::handle);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread thread = new Thread(r, "stubserver");
                        thread.setDaemon(true);
                        return thread;
                    }));
                    server.start();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                System.getProperties().put("stubserver.shared", shared);
            }
            requests = (List<String>) shared[0];
            failing = (Set<String>) shared[1];
        }
    }

    /**
     * The requests received, oldest first: "GET /path?query", with a body on the following lines.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * While on, answers to paths starting with pathPrefix break off before their end, as from a
     * failing host.
     */
    public void fail(String pathPrefix, boolean on) {
        if (on) {
            failing.add(pathPrefix);
        } else {
            failing.remove(pathPrefix);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : "\n" + body));
        String path = uri.getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? decode(kv[1]) : "");
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String type = "application/json; charset=utf-8";
        byte[] answer = null;
        if (path.contains("/ringstorage/")) {
            String file = path.substring(path.indexOf("/ringstorage/") + 13);
            if (find("R", 3, file) != null) {
                answer = tone(file);
                type = "audio/wav";
            }
        } else if (path.startsWith("/img/")) {
            if (find("A", 4, path.substring(5)) != null) {
                answer = image(path);
                type = "image/png";
            }
        } else if (path.contains("/rest/")) {
            Object json = answer(path.substring(path.indexOf("/rest/") + 6), query, base);
            if (json != null) {
                answer = (json instanceof String ? (String) json : gson.toJson(json)).getBytes(StandardCharsets.UTF_8);
            }
        }
        boolean broken = failing.stream().anyMatch(path::startsWith);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A failing host announces one byte more than it sends, so the reader hits the end.
                exchange.sendResponseHeaders(200, answer.length + (broken ? 1 : 0));
                out.write(answer);
            }
        } catch (IOException e) {
            if (!broken) {
                throw e;
            }
        }
    }

    private Object answer(String endpoint, Map<String, String> q, String base) {
        String country = country(q.getOrDefault("lang", "en_OT"));
        switch (endpoint) {
            case "config":
                return config(q.containsKey("country") ? country(q.get("country")) : null, base);
            case "remoteconfig":
                Map<String, Object> entries = new LinkedHashMap<>();
                for (String[] f : records("F")) {
                    entries.put(f[1], gson.toJson(config(country, base)));
                }
                return map("entries", entries, "state", "UPDATE");
            case "country":
                return "OT".equals(country) ? "" : country;
            case "ringtones":
            case "search":
                return list(ringtones(q.getOrDefault("key", ""), country), q);
            case "suggestion":
                String key = q.getOrDefault("key", "").toLowerCase();
                List<String[]> named = records("R").stream().filter(r -> r[2].toLowerCase().contains(key))
                        .sorted(byNumber(4)).collect(Collectors.toList());
                int page = Math.max(1, Integer.parseInt(q.getOrDefault("count", "1")));
                return list(named, Map.of("offset", String.valueOf((page - 1) * 10), "count", "10"));
            case "content":
                String[] collection = find("L", 1, q.getOrDefault("id", ""));
                return list(ringtones(collection != null ? collection[3] : q.getOrDefault("tag", ""), country), q);
            case "collections":
                List<Map<String, Object>> collections = new ArrayList<>();
                for (String[] c : records("L")) {
                    collections.add(map("id", c[1], "name", c[2], "hashtag", c[3], "ntfTitle", c[4]));
                }
                if ("true".equals(q.get("random"))) {
                    Collections.shuffle(collections);
                }
                return map("data", collections, "status", "ok");
            case "keywords":
                return map("data", List.of(map("keyword", String.join(",", keywords(country)))), "status", "ok");
            case "notifies":
                List<String> sent = Arrays.asList(q.getOrDefault("ids", "").split(","));
                List<Map<String, Object>> notifies = new ArrayList<>();
                for (String[] n : records("N")) {
                    if (!sent.contains(n[1]) && (n[6].equals("all") || n[6].contains(country.toLowerCase()))) {
                        notifies.add(map("id", n[1], "type", n[2], "name", n[3], "description", n[4], "objectId", n[5],
                                "countries", n[6], "time", n[7]));
                    }
                }
                return map("data", notifies, "status", "ok");
            case "moreapps":
                List<Map<String, Object>> apps = new ArrayList<>();
                for (String[] a : records("A")) {
                    apps.add(map("url", a[3], "images", base + "/img/" + a[4], "name", a[2], "id", a[1]));
                }
                return map("data", apps);
            case "clientinfo":
                String lang = q.getOrDefault("lang", "en_OT");
                return map("storageOrigin", base + "/origin/" + country.toLowerCase() + "/ringstorage/",
                        "lang", lang.substring(0, Math.min(2, lang.length())) + "_" + country);
            case "hit":
                String[] hit = find("R", 1, q.getOrDefault("id", ""));
                if (hit == null) {
                    return null;
                }
                synchronized (hit) {
                    hit[4] = String.valueOf(Integer.parseInt(hit[4]) + 1);
                }
                return list(Collections.singletonList(hit), q);
            case "feedback":
            case "log":
                return map("status", "ok", "message", "received");
            default:
                return null;
        }
    }

    /**
     * JsonSetting: the default ringtones of the country asked and of "OT" (every country when none
     * is asked), and the commonInfo pointing at this server.
     */
    private Map<String, Object> config(String country, String base) {
        List<Map<String, Object>> serverInfo = new ArrayList<>();
        for (String[] c : records("C")) {
            if (country == null || c[1].equals(country)) {
                serverInfo.add(defaults(c[1], c[3]));
            }
        }
        serverInfo.add(defaults("OT", "0"));
        Map<String, Object> info = map("server", base + "/full", "serverClt", base + "/clt", "serverNtf", base + "/ntf",
                "serverNtfV2", base + "/ntf2", "storage", base + "/store/", "countryCodeURL", base + "/geo/rest/country",
                "urlDefaultInfo", base + "/cfg/rest/config", "urlStorageFailed", base + "/store2/ringstorage/",
                "originStoragePattern", base + "/origin/rest/clientinfo?lang=%s&installid=%s",
                "delayCountries", records("C").stream().filter(c -> c[4].equals("1")).map(c -> c[1]).collect(Collectors.joining(",")));
        try {
            String latest = records("R").stream().map(r -> r[5]).max(String::compareTo).orElse("20160101");
            info.put("lastUpdate", new SimpleDateFormat("yyyyMMdd").parse(latest).getTime());
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        for (String[] g : records("G")) {
            info.put(g[1], g[2].matches("-?\\d+") ? (Object) Long.valueOf(g[2]) : g[2].matches("true|false") ? (Object) Boolean.valueOf(g[2]) : g[2]);
        }
        return map("ServerInfo", serverInfo, "commonInfo", info);
    }

    /**
     * A country's default ringtones: its ten most downloaded (DefaultRingtone: id, name, path).
     */
    private Map<String, Object> defaults(String country, String pageId) {
        List<Map<String, Object>> ringtones = new ArrayList<>();
        for (String[] r : local(country).stream().sorted(byNumber(4)).limit(10).collect(Collectors.toList())) {
            ringtones.add(map("id", r[1], "name", r[2], "path", r[3]));
        }
        return map("country", country, "pageId", pageId, "ringtones", ringtones);
    }

    /**
     * The country's twelve trend keywords: its ringtones' tags, weighted by their downloads.
     */
    private List<String> keywords(String country) {
        Map<String, Integer> weights = new HashMap<>();
        for (String[] r : local(country)) {
            for (String tag : r[6].split(",")) {
                weights.merge(tag, Integer.parseInt(r[4]), Integer::sum);
            }
        }
        return weights.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(12).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * The ringtones for a list key: topdown/topnew (the country's, by downloads or date),
     * downworldwide/newworldwide (all of them), search_trends (the search of the first trend
     * keyword), a collection's name or hashtag, or else the words of a search.
     */
    private List<String[]> ringtones(String key, String country) {
        String k = key.toLowerCase().replace("#", "").trim();
        if (k.equals("search_trends")) {
            k = keywords(country).get(0);
        }
        switch (k) {
            case "topdown":
                return local(country).stream().sorted(byNumber(4)).collect(Collectors.toList());
            case "topnew":
                return local(country).stream().sorted(byNumber(5)).collect(Collectors.toList());
            case "downworldwide":
                return records("R").stream().sorted(byNumber(4)).collect(Collectors.toList());
            case "newworldwide":
                return records("R").stream().sorted(byNumber(5)).collect(Collectors.toList());
            default:
                for (String[] c : records("L")) {
                    if (c[2].equalsIgnoreCase(k) || c[3].equalsIgnoreCase(k)) {
                        k = c[3];
                    }
                }
                String[] words = k.split("\\s+");
                return records("R").stream().filter(r -> Arrays.stream(words).allMatch((r[2] + "," + r[6]).toLowerCase()::contains))
                        .sorted(byNumber(4)).collect(Collectors.toList());
        }
    }

    /**
     * ObjectJson of Ringtone, the page given by offset and count.
     */
    private Map<String, Object> list(List<String[]> ringtones, Map<String, String> q) {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "50"));
        List<Map<String, Object>> page = new ArrayList<>();
        for (String[] r : ringtones.subList(Math.min(offset, ringtones.size()), Math.min(offset + count, ringtones.size()))) {
            page.add(map("id", r[1], "name", r[2], "url", r[3], "count", r[4]));
        }
        return map("data", page, "message", ringtones.size() + " found", "status", "ok");
    }

    private List<String[]> local(String country) {
        return records("R").stream().filter(r -> r[7].equals("all") || r[7].contains(country.toLowerCase())).collect(Collectors.toList());
    }

    /**
     * The country of a "lang_COUNTRY" value, or of its language when the country is unknown;
     * "OT" when neither is known.
     */
    private String country(String lang) {
        String[] parts = lang.split("_");
        String code = parts[parts.length - 1].toUpperCase();
        for (String[] c : records("C")) {
            if (c[1].equals(code)) {
                return code;
            }
        }
        for (String[] c : records("C")) {
            if (Arrays.asList(c[2].split(",")).contains(parts[0].toLowerCase())) {
                return c[1];
            }
        }
        return "OT";
    }

    private List<String[]> records(String kind) {
        return data.getOrDefault(kind, List.of());
    }

    private String[] find(String kind, int field, String value) {
        return records(kind).stream().filter(r -> r[field].equals(value)).findFirst().orElse(null);
    }

    private static Comparator<String[]> byNumber(int field) {
        return Comparator.comparingLong((String[] r) -> Long.parseLong(r[field])).reversed();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * One second of a fading sine (8 kHz, 16-bit mono WAV) whose pitch follows the file name.
     */
    private static byte[] tone(String file) {
        int rate = 8000;
        double pitch = 440 * Math.pow(2, Math.floorMod(file.hashCode(), 12) / 12.0);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * rate);
        for (int i = 0; i < rate; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate) * (rate - i) / rate));
        }
        return wav.array();
    }

    /**
     * A plain square PNG whose colour follows the path.
     */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) {
            image.setRGB(i % 48, i / 48, path.hashCode() & 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
