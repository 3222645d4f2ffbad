package com.pelrilin.kabibi.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands for the publisher's backend: a small HTTP server on a loopback port that answers the
 * app's web services (POST with form fields, answers {"status":0|1,"data":{...}}) and serves the
 * files their answers point to (covers, page thumbnails, issue PDFs, enrichment zips, RSS feeds,
 * articles, web pages), all computed from the request and the data files of its data folder:
 * application.json, catalogue.json, accounts.json, rss.json, ad.json and enrichment/contentId/.
 * In the data files "${base}" stands for the server's own base URL. Purchase verification always
 * refuses. Tests read the recorded calls with calls(name), make paths fail with failPath and update
 * an issue with setIssueTimestamp.
 */
public class BackendServer {

    /** The web services, by the last segment of their URL; each one's parameter is name + "WS". */
    private static final List<String> WEB_SERVICES = Arrays.asList("fetchApplicationData", "fetchContent",
            "fetchRubricContentInfo", "checkContentUpdate", "loginToEditor", "loginToKiosk", "loginToKioskByProfile",
            "purchaseGoogleProduct", "restorePurchases", "fetchSearchContent", "pushRegister",
            "spareActivationNotify", "monitoring", "fetchAd");
    /** Search results sent per request. */
    private int searchPageSize = 10;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private File dataDir;
    private final Map<String, List<Map<String, String>>> calls = new ConcurrentHashMap<>();
    private final Set<String> failedPaths = ConcurrentHashMap.newKeySet();
    private final AtomicInteger searchCount = new AtomicInteger();
    private final Map<String, Long> issueTimestamps = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The base URL of every web service and file, ending with '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The form fields of each call made so far to the web service of that name, oldest first. */
    public List<Map<String, String>> calls(String webService) {
        return new ArrayList<>(calls.getOrDefault(webService, Collections.emptyList()));
    }

    /**
     * Makes every GET whose path starts with the given one (a full URL or a path under the base
     * URL) answer 503. The same file under "spare/" still answers.
     */
    public void failPath(String path) {
        failedPaths.add(path.startsWith(baseUrl()) ? path.substring(baseUrl().length()) : path.replaceFirst("^/", ""));
    }

    /** Gives a catalogue issue (and its files) a new timestamp, as when the publisher updates it. */
    public void setIssueTimestamp(String contentId, long timestamp) {
        issueTimestamps.put(contentId, timestamp);
    }

    /** Answers from the data files of another folder from now on. */
    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Sets how many search results one fetchSearchContent answer holds. */
    public void setSearchPageSize(int searchPageSize) {
        this.searchPageSize = searchPageSize;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(new File(args.length > 0 ? args[0] : "stubs/backend/data")).start();
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (WEB_SERVICES.contains(path)) {
                Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                calls.computeIfAbsent(path, name -> new CopyOnWriteArrayList<>()).add(params);
                if (path.equals("fetchAd")) {
                    // The ad's fields are sent beside "status": 0, without the "data" envelope; outside
                    // its delivery dates the ad is no longer served.
                    Object ad = Json.object(readData("ad.json")).get(params.get("fcadId"));
                    if (ad == null || !isDelivering(Json.object(Json.object(ad).get("campaign")))) {
                        send(exchange, 404, "application/json", new byte[0]);
                    } else {
                        Map<String, Object> answer = map("status", 0);
                        answer.putAll(Json.object(ad));
                        send(exchange, 200, "application/json", bytes(Json.write(answer)));
                    }
                } else {
                    send(exchange, 200, "application/json", bytes(Json.write(answer(path, params))));
                }
            } else {
                serveFile(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** True when today falls within the campaign's deliverStartDate and deliverEndDate (yyyy-MM-dd), where given. */
    private static boolean isDelivering(Map<String, Object> campaign) {
        String today = LocalDate.now().toString();
        Object start = campaign.get("deliverStartDate");
        Object end = campaign.get("deliverEndDate");
        return (start == null || today.compareTo((String) start) >= 0) && (end == null || today.compareTo((String) end) <= 0);
    }

    private Map<String, Object> answer(String webService, Map<String, String> params) throws IOException {
        switch (webService) {
        case "fetchApplicationData":
            return fetchApplicationData();
        case "fetchContent":
            return issuesAnswer(list(params.get("contentIds")), null);
        case "checkContentUpdate":
            return issuesAnswer(list(params.get("contentIds")), list(params.get("contentTs")));
        case "fetchRubricContentInfo":
            List<Object> rubrics = new ArrayList<>();
            for (String rubricId : list(params.get("rubricIds")))
                rubrics.add(map("rubricId", rubricId, "contentIds", rubricContentIds(rubricId)));
            return ok(map("rubrics", rubrics));
        case "loginToEditor":
            return login("editor", "login", params.get("login"), params.get("password"));
        case "loginToKiosk":
            return login("kiosk", "login", params.get("login"), params.get("password"));
        case "loginToKioskByProfile":
            return login("kiosk", "profile", params.get("profile"), null);
        case "purchaseGoogleProduct":
            return refused("The purchase could not be verified.");
        case "restorePurchases":
            return ok(map("products", new ArrayList<>(), "subscriptions", new ArrayList<>()));
        case "fetchSearchContent":
            return search(params);
        default:
            // pushRegister, spareActivationNotify and monitoring are only recorded.
            return ok(new LinkedHashMap<>());
        }
    }

    /**
     * The application parameters and display of application.json, with every web service URL
     * pointing to this server, the "à la une" issue (when not given) the newest one, and each
     * rubric module's issue count and displayed issues taken from the catalogue.
     */
    private Map<String, Object> fetchApplicationData() throws IOException {
        Map<String, Object> data = Json.object(readData("application.json"));
        data.remove("_about");
        Map<String, Object> params = Json.object(data.get("params"));
        for (String webService : WEB_SERVICES)
            if (!webService.equals("fetchApplicationData"))
                params.put(webService + "WS", baseUrl() + webService);
        List<Map<String, Object>> catalogue = catalogue();
        for (Object value : Json.object(Json.object(data.get("display")).get("overview")).values()) {
            Map<String, Object> entry = Json.object(value);
            if ("aLaUne".equals(entry.get("type")) && !entry.containsKey("contentId")) {
                for (Map<String, Object> issue : catalogue) {
                    if (!issue.containsKey("parentContentId")) {
                        entry.put("contentId", issue.get("contentId"));
                        break;
                    }
                }
            } else if ("rubric".equals(entry.get("type"))) {
                List<String> contentIds = rubricContentIds((String) entry.get("rubricId"));
                int range = entry.containsKey("issueDisplayRange") ? ((Number) entry.get("issueDisplayRange")).intValue() : 0;
                entry.put("issueCount", contentIds.size());
                entry.put("issuesDisplayed", contentIds.subList(0, Math.min(range == 0 ? 12 : range, contentIds.size())));
            }
        }
        return ok(data);
    }

    /**
     * The issues asked for, in the asked order; with timestamps (checkContentUpdate) only those
     * whose catalogue timestamp differs from the one sent.
     */
    private Map<String, Object> issuesAnswer(List<String> contentIds, List<String> timestamps) throws IOException {
        List<Map<String, Object>> catalogue = catalogue();
        List<Object> issues = new ArrayList<>();
        for (int i = 0; i < contentIds.size(); i++) {
            for (Map<String, Object> entry : catalogue) {
                boolean changed = timestamps == null || i >= timestamps.size()
                        || !String.valueOf(entry.get("timestamp")).equals(timestamps.get(i));
                if (entry.get("contentId").equals(contentIds.get(i)) && changed)
                    issues.add(issueJson(entry, catalogue));
            }
        }
        return ok(map("issues", issues));
    }

    /** The app's JSON of a catalogue issue: the entry plus its file URLs, sizes and supplements. */
    private Map<String, Object> issueJson(Map<String, Object> entry, List<Map<String, Object>> catalogue) throws IOException {
        Map<String, Object> issue = new LinkedHashMap<>(entry);
        issue.remove("rubricId");
        issue.remove("color");
        issue.put("pagesCount", Json.array(issue.remove("pageTexts")).size());
        String id = (String) entry.get("contentId");
        Object timestamp = entry.get("timestamp");
        for (String cover : new String[] {"cover", "coverHD"}) {
            String file = "covers/" + id + (cover.equals("cover") ? "" : "_hd") + ".png";
            issue.put(cover + "URL", baseUrl() + file);
            issue.put(cover + "SpareURL", baseUrl() + "spare/" + file);
        }
        issue.put("coverTimestamp", timestamp);
        issue.put("pdfFileSize", pdf(entry).length);
        issue.put("documentURL", baseUrl() + "issues/" + id + "/" + id + ".pdf");
        issue.put("documentSpareURL", baseUrl() + "spare/issues/" + id + "/" + id + ".pdf");
        issue.put("pdfFileTime", timestamp);
        File enrichment = new File(dataDir, "enrichment/" + id);
        if (enrichment.isDirectory()) {
            issue.put("enrichmentFileSize", GeneratedFiles.zip(enrichment, baseUrl()).length);
            issue.put("enrichmentURL", baseUrl() + "issues/" + id + "/" + id + "_enrichment.zip");
            issue.put("enrichmentSpareURL", baseUrl() + "spare/issues/" + id + "/" + id + "_enrichment.zip");
            issue.put("enrichmentFileTime", timestamp);
        }
        if (entry.containsKey("parentContentId")) {
            issue.put("isSupplement", true);
        } else {
            List<Object> supplements = new ArrayList<>();
            for (Map<String, Object> other : catalogue)
                if (id.equals(other.get("parentContentId")))
                    supplements.add(issueJson(other, catalogue));
            if (!supplements.isEmpty())
                issue.put("supplements", supplements);
        }
        return issue;
    }

    /** The content ids of a rubric's issues (supplements left out), newest first. */
    private List<String> rubricContentIds(String rubricId) throws IOException {
        List<String> contentIds = new ArrayList<>();
        for (Map<String, Object> entry : catalogue())
            if (Objects.equals(entry.get("rubricId"), rubricId) && !entry.containsKey("parentContentId"))
                contentIds.add((String) entry.get("contentId"));
        return contentIds;
    }

    /**
     * Checks a login (and password, when given) against the accounts of that kind; answers the
     * account's fields but its login and password, and refuses anything else.
     */
    private Map<String, Object> login(String kind, String key, String value, String password) throws IOException {
        for (Object account : Json.array(Json.object(readData("accounts.json")).get(kind))) {
            Map<String, Object> fields = new LinkedHashMap<>(Json.object(account));
            if (value == null || !value.equals(fields.get(key)))
                continue;
            if (password != null && !password.equals(fields.get("password")))
                return refused("Wrong password for " + value + ".");
            fields.remove("login");
            fields.remove("password");
            return ok(fields);
        }
        return refused("Unknown " + key + ": " + value + ".");
    }

    /**
     * Searches the page texts of every issue for the keywords, ignoring case: with OR an issue
     * matches when a keyword is found, with AND when all are. Issues are sorted by their number of
     * hits, and each lists the pages (numbered from 1) with a hit.
     */
    private Map<String, Object> search(Map<String, String> params) throws IOException {
        List<String> keywords = new ArrayList<>();
        for (String keyword : list(params.get("keywords")))
            if (!keyword.trim().isEmpty())
                keywords.add(keyword.trim().toLowerCase(Locale.ROOT));
        boolean allKeywords = "AND".equals(params.get("searchMode"));
        List<Map<String, Object>> contents = new ArrayList<>();
        for (Map<String, Object> entry : catalogue()) {
            List<Object> pageTexts = Json.array(entry.get("pageTexts"));
            List<Object> pages = new ArrayList<>();
            Set<String> found = new HashSet<>();
            long score = 0;
            for (int i = 0; i < pageTexts.size(); i++) {
                String text = ((String) pageTexts.get(i)).toLowerCase(Locale.ROOT);
                int hits = 0;
                for (String keyword : keywords) {
                    for (int at = text.indexOf(keyword); at >= 0; at = text.indexOf(keyword, at + keyword.length())) {
                        hits++;
                        found.add(keyword);
                    }
                }
                if (hits > 0)
                    pages.add(map("pageNumber", i + 1));
                score += hits;
            }
            if (!pages.isEmpty() && (!allKeywords || found.size() == keywords.size()))
                contents.add(map("contentId", entry.get("contentId"), "score", score, "pages", pages));
        }
        contents.sort((a, b) -> Long.compare((Long) b.get("score"), (Long) a.get("score")));
        String searchId = params.getOrDefault("searchId", "");
        int offset = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), contents.size());
        return ok(map("searchId", searchId.isEmpty() ? "search-" + searchCount.incrementAndGet() : searchId,
                "total", contents.size(),
                "contents", new ArrayList<>(contents.subList(offset, Math.min(offset + searchPageSize, contents.size())))));
    }

    /** Answers a GET of a file, honouring a Range header. */
    private void serveFile(HttpExchange exchange, String path) throws IOException, GeneralSecurityException {
        for (String failed : failedPaths) {
            if (path.startsWith(failed)) {
                send(exchange, 503, "text/plain", new byte[0]);
                return;
            }
        }
        String[] parts = path.replaceFirst("^spare/", "").split("/");
        String name = parts[parts.length - 1];
        byte[] body = null;
        String type = "image/png";
        if (parts[0].equals("img") && parts.length == 2) {
            body = GeneratedFiles.png(320, 480, name.hashCode() & 0xFFFFFF);
        } else if (parts[0].equals("covers") && parts.length == 2) {
            boolean hd = name.endsWith("_hd.png");
            Map<String, Object> issue = issue(name.replaceFirst("(_hd)?\\.png$", ""));
            if (issue != null)
                body = GeneratedFiles.png(hd ? 600 : 300, hd ? 800 : 400, color(issue));
        } else if (parts[0].equals("thumbs") && parts.length == 6) {
            // thumbs/appId/pdfFileTime/token/contentId/(m)thumbNNN.jpg, NNN from 0; the token
            // comes from the app's native library and is not checked.
            Map<String, Object> issue = issue(parts[4]);
            Matcher thumb = Pattern.compile("(m?)thumb(\\d{3})\\.jpg").matcher(name);
            if (issue != null && thumb.matches() && Integer.parseInt(thumb.group(2)) < Json.array(issue.get("pageTexts")).size())
                body = thumb.group(1).isEmpty() ? GeneratedFiles.png(600, 848, color(issue)) : GeneratedFiles.png(150, 212, color(issue));
        } else if (parts[0].equals("issues") && parts.length == 3) {
            Map<String, Object> issue = issue(parts[1]);
            File enrichment = new File(dataDir, "enrichment/" + parts[1]);
            if (issue != null && name.equals(parts[1] + ".pdf")) {
                body = pdf(issue);
                type = "application/pdf";
            } else if (issue != null && name.equals(parts[1] + "_enrichment.zip") && enrichment.isDirectory()) {
                body = GeneratedFiles.zip(enrichment, baseUrl());
                type = "application/zip";
            }
        } else if (parts[0].equals("rss") && parts.length == 2) {
            body = rss(name.replaceFirst("\\.xml$", ""));
            type = "application/rss+xml; charset=utf-8";
        } else if (parts[0].equals("articles") && parts.length == 2) {
            body = article(name.replaceFirst("\\.html$", ""));
            type = "text/html; charset=utf-8";
        } else if (parts[0].equals("pages") && parts.length == 2) {
            String title = escape(name.replaceFirst("\\.html$", ""));
            body = bytes("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                    + "</h1></body></html>");
            type = "text/html; charset=utf-8";
        }
        if (body == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            int start = Integer.parseInt(matcher.group(1));
            int end = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), body.length - 1);
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, type, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            send(exchange, 206, type, Arrays.copyOfRange(body, start, end + 1));
            return;
        }
        send(exchange, 200, type, body);
    }

    /**
     * The RSS 2.0 feed of that name in rss.json. Each item links to its article page (link and
     * link_free; link_paid too when it has a paid body) and encloses a placeholder image.
     */
    private byte[] rss(String feedName) throws IOException {
        Map<String, Object> feed = Json.object(Json.object(readData("rss.json")).get(feedName));
        if (feed == null)
            return null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        xml.append("<title>").append(escape((String) feed.get("title"))).append("</title>\n");
        for (Object value : Json.array(feed.get("items"))) {
            Map<String, Object> item = Json.object(value);
            String guid = (String) item.get("guid");
            String link = baseUrl() + "articles/" + guid + ".html";
            xml.append("<item>\n<guid>").append(escape(guid)).append("</guid>\n")
                    .append("<title>").append(escape((String) item.get("title"))).append("</title>\n")
                    .append("<link>").append(link).append("</link>\n")
                    .append("<link_free>").append(link).append("</link_free>\n");
            if (item.containsKey("paidBody"))
                xml.append("<link_paid>").append(baseUrl()).append("articles/").append(guid).append("_paid.html</link_paid>\n");
            xml.append("<description>").append(escape((String) item.get("description"))).append("</description>\n")
                    .append("<pubDate>").append(escape((String) item.get("pubDate"))).append("</pubDate>\n")
                    .append("<enclosure url=\"").append(baseUrl()).append("img/").append(guid).append(".png\" type=\"image/png\"/>\n")
                    .append("</item>\n");
        }
        return bytes(xml.append("</channel>\n</rss>").toString());
    }

    /**
     * The HTML page of an RSS article, by guid. The free page of an article with a paid body ends
     * with its offer (mozzo://buy_article? with the guid and the item's productId); guid + "_paid"
     * gives the paid page, encrypted as the app decrypts it.
     */
    private byte[] article(String name) throws IOException, GeneralSecurityException {
        boolean paid = name.endsWith("_paid");
        String guid = paid ? name.substring(0, name.length() - "_paid".length()) : name;
        for (Object feed : Json.object(readData("rss.json")).values()) {
            if (!(feed instanceof Map))
                continue;
            for (Object value : Json.array(Json.object(feed).get("items"))) {
                Map<String, Object> item = Json.object(value);
                if (guid.equals(item.get("guid")) && (!paid || item.containsKey("paidBody"))) {
                    String title = escape((String) item.get("title"));
                    String offer = paid || !item.containsKey("paidBody") ? "" : "<p><a href=\"mozzo://buy_article?||articleId="
                            + guid + "||productId=" + item.get("productId") + "\">Read the whole article</a></p>";
                    String page = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                            + "</h1>" + item.get(paid ? "paidBody" : "body") + offer + "</body></html>";
                    return bytes(paid ? encrypt(page) : page);
                }
            }
        }
        return null;
    }

    /**
     * Paid content as the app decrypts it (GenericFileUtils.decodeAndDecryptText): Base64 of a
     * random 16-byte IV followed by the AES-256-CBC (PKCS5) cipher text, under the SHA-256 of the
     * app id. A GET carries no appId field, so the id is the one of the app's generic_properties.xml.
     */
    private String encrypt(String text) throws IOException, GeneralSecurityException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "../../../src/main/assets/generic_properties.xml"))) {
            properties.loadFromXML(in);
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(bytes(properties.getProperty("AppID")));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(bytes(text));
        byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(data);
    }

    /** The catalogue's issues and supplements, newest publication date first. */
    private List<Map<String, Object>> catalogue() throws IOException {
        List<Map<String, Object>> issues = new ArrayList<>();
        for (Object value : Json.array(Json.object(readData("catalogue.json")).get("issues"))) {
            Map<String, Object> issue = Json.object(value);
            if (issueTimestamps.containsKey(issue.get("contentId")))
                issue.put("timestamp", issueTimestamps.get(issue.get("contentId")));
            issues.add(issue);
        }
        issues.sort((a, b) -> ((String) b.get("publicationDate")).compareTo((String) a.get("publicationDate")));
        return issues;
    }

    private Map<String, Object> issue(String contentId) throws IOException {
        for (Map<String, Object> issue : catalogue())
            if (issue.get("contentId").equals(contentId))
                return issue;
        return null;
    }

    private static byte[] pdf(Map<String, Object> issue) {
        List<String> pageTexts = new ArrayList<>();
        for (Object text : Json.array(issue.get("pageTexts")))
            pageTexts.add((String) text);
        return GeneratedFiles.pdf((String) issue.get("name"), pageTexts);
    }

    /** The issue's "color" (#RRGGBB), grey when it has none. */
    private static int color(Map<String, Object> issue) {
        Object color = issue.get("color");
        return color == null ? 0x808080 : Integer.parseInt(((String) color).substring(1), 16);
    }

    /** Reads a data file as JSON, "${base}" replaced with the base URL; a missing file reads as {}. */
    private Object readData(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile())
            return new LinkedHashMap<String, Object>();
        return Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", baseUrl()));
    }

    /** Reads a form body, whatever Content-Type the request says. */
    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** A list sent as a JSON array, or as a Java List.toString() such as [abc, def]. */
    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value == null)
            return items;
        try {
            for (Object item : Json.array(Json.parse(value)))
                items.add(String.valueOf(item));
        } catch (IllegalArgumentException | ClassCastException e) {
            for (String item : value.trim().replaceAll("^\\[|\\]$", "").split(","))
                if (!item.trim().isEmpty())
                    items.add(item.trim());
        }
        return items;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        return map("status", 0, "data", data);
    }

    private static Map<String, Object> refused(String message) {
        return map("status", 1, "data", map("errorMessage", message));
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
