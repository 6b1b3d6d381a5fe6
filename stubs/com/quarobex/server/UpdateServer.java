// Stand-in for the Quarobex update server: serves the SDK's data file built from Android string files and takes stats uploads.
package com.quarobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * GET /update answers "Authorization: bearer key" for a key in keys with the data file built from
 * strings (401 for other keys, 304 when If-None-Match holds the current ETag). POST /stats stores
 * the payload in uploads. The table layout is described in com.quarobex.android.StreamUtils.
 */
public final class UpdateServer {
    private static final List<String> QUANTITIES = Arrays.asList("zero", "one", "two", "few", "many", "other");

    public final Set<String> keys = ConcurrentHashMap.newKeySet();
    /**
     * Language tag, such as "en" or "pt-BR", to the content of that locale's strings.xml. The
     * first is the base locale.
     */
    public final Map<String, String> strings = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    /**
     * Listens on localhost; port 0 takes a free port.
     */
    public UpdateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/update", this::update);
        http.createContext("/stats", this::stats);
        http.start();
    }

    /**
     * Arguments: port key tag=strings.xml... with the base locale's file first.
     */
    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
        server.keys.add(args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] file = args[i].split("=", 2);
            server.strings.put(file[0], new String(Files.readAllBytes(Paths.get(file[1])), StandardCharsets.UTF_8));
        }
        System.out.println("Serving " + server.strings.keySet() + " at " + server.getUrl());
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && keys.contains(authorization.substring("bearer ".length()))) {
            return true;
        }
        exchange.sendResponseHeaders(401, -1);
        exchange.close();
        return false;
    }

    private void update(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String etag = "\"" + Integer.toHexString(strings.hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        byte[] data;
        try {
            data = dataFile();
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private void stats(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        uploads.add(exchange.getRequestBody().readAllBytes());
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /**
     * Phrase ids number the keys in the order they first appear, base locale first; locale ids
     * number the locales from 1.
     */
    private byte[] dataFile() throws Exception {
        Map<String, Map<String, String[]>> texts = new LinkedHashMap<>();
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> file : new LinkedHashMap<>(strings).entrySet()) {
            Map<String, String[]> phrases = parse(file.getValue());
            texts.put(file.getKey(), phrases);
            for (String key : phrases.keySet()) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }

        List<String> tags = new ArrayList<>(texts.keySet());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<String[]> locales = new ArrayList<>();
            List<String[]> plurals = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                Locale locale = Locale.forLanguageTag(tags.get(i));
                Map<String, String[]> phrases = texts.get(tags.get(i));
                String id = String.valueOf(i + 1);
                locales.add(new String[]{id, locale.getLanguage(), emptyToNull(locale.getCountry()), emptyToNull(locale.getScript()),
                        locale.getDisplayName(Locale.ENGLISH), locale.getDisplayName(locale), String.valueOf(phrases.keySet().containsAll(keys))});
                plurals.add(new String[]{id, tags.get(i)});
                List<String[]> rows = new ArrayList<>();
                for (Map.Entry<String, String[]> phrase : phrases.entrySet()) {
                    String[] row = new String[phrase.getValue().length + 1];
                    row[0] = String.valueOf(keys.indexOf(phrase.getKey()) + 1);
                    System.arraycopy(phrase.getValue(), 0, row, 1, phrase.getValue().length);
                    rows.add(row);
                }
                table(zip, id, rows);
            }
            List<String[]> phraseKeys = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                phraseKeys.add(new String[]{keys.get(i), String.valueOf(i + 1)});
            }
            table(zip, "lm", locales);
            table(zip, "pd", plurals);
            table(zip, "ai", Collections.singletonList(new String[]{"stand-in"}));
            table(zip, "pfk", phraseKeys);
        }
        return bytes.toByteArray();
    }

    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    private static void table(ZipOutputStream zip, String name, List<String[]> rows) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        DataOutputStream out = new DataOutputStream(zip);
        out.writeInt(rows.size());
        for (String[] row : rows) {
            out.writeShort(row.length);
            for (String field : row) {
                out.writeBoolean(field != null);
                if (field != null) {
                    out.writeUTF(field);
                }
            }
        }
        out.flush();
        zip.closeEntry();
    }

    /**
     * Reads string, string-array ("a:" keys) and plurals ("p:" keys, six forms) elements.
     */
    private static Map<String, String[]> parse(String xml) throws Exception {
        Element resources = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Map<String, String[]> phrases = new LinkedHashMap<>();
        NodeList elements = resources.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (!(elements.item(i) instanceof Element)) {
                continue;
            }
            Element element = (Element) elements.item(i);
            NodeList items = element.getElementsByTagName("item");
            String name = element.getAttribute("name");
            if (element.getTagName().equals("string")) {
                phrases.put(name, new String[]{text(element)});
            } else if (element.getTagName().equals("string-array")) {
                String[] array = new String[items.getLength()];
                for (int j = 0; j < array.length; j++) {
                    array[j] = text((Element) items.item(j));
                }
                phrases.put("a:" + name, array);
            } else if (element.getTagName().equals("plurals")) {
                String[] forms = new String[QUANTITIES.size()];
                for (int j = 0; j < items.getLength(); j++) {
                    Element item = (Element) items.item(j);
                    forms[QUANTITIES.indexOf(item.getAttribute("quantity"))] = text(item);
                }
                phrases.put("p:" + name, forms);
            }
        }
        return phrases;
    }

    /**
     * The text with Android's escapes of quotes and newlines undone.
     */
    private static String text(Element element) {
        return element.getTextContent().replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n");
    }
}
