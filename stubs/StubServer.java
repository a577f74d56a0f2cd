/*
 * Stand-in for the app's own server, which cannot be reached here: a small working replacement
 * written with the JDK alone. It serves the paths that the app calls, computing every answer from
 * its data file (stubs/data.tsv) and the request: it checks credentials and tokens, picks and
 * counts the files asked for, and stores uploads, marking their entry SUBMITTED.
 *
 * Run it on its own with: java stubs/StubServer.java [port] [data file] [uploads folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    static final String AUTH_FAILED = "{\"response\":\"Authentication Failed\"}";

    /** One line of the data file: its kind and its columns by name. */
    static final class Row extends LinkedHashMap<String, String> {
    }

    private static final Map<String, String[]> COLUMNS = new HashMap<>();

    static {
        COLUMNS.put("account", new String[]{"username", "password", "email", "domain", "api_token", "student_id", "region_id", "isef_exists", "mile_type"});
        COLUMNS.put("student", new String[]{"username", "name", "info_id"});
        COLUMNS.put("file", new String[]{"username", "wizard_type", "info_id", "upload_id", "mile_id", "category_name", "isef_forms", "doc_status", "file_name"});
    }

    private final List<Row> accounts = new ArrayList<>();
    private final List<Row> students = new ArrayList<>();
    private final List<Row> files = new ArrayList<>();
    private final Path uploads;
    private final HttpServer server;

    public StubServer(int port, Path data, Path uploads) throws IOException {
        this.uploads = Files.createDirectories(uploads);
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (line.trim().isEmpty() || line.startsWith("#") || !COLUMNS.containsKey(cells[0])) {
                continue;
            }
            Row row = new Row();
            String[] names = COLUMNS.get(cells[0]);
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], i + 1 < cells.length ? cells[i + 1] : "");
            }
            (cells[0].equals("account") ? accounts : cells[0].equals("student") ? students : files).add(row);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data.tsv");
        Path uploads = args.length > 2 ? Paths.get(args[2]) : Files.createTempDirectory("stub-uploads");
        StubServer stub = new StubServer(port, data, uploads);
        System.out.println("Stand-in server on http://127.0.0.1:" + stub.port() + ", uploads in " + uploads);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        Row account = account(form);
        String body;
        int status = 200;
        if (path.equals("/api/v1/authenticate")) {
            body = authenticate(form);
        } else if (path.startsWith("/api/v1/forgotPassword/")) {
            body = forgotPassword(path.substring("/api/v1/forgotPassword/".length()), form.get("forgot_email"));
        } else if (!path.equals("/api/v1/milestoneType") && !path.equals("/api/v1/getFileData") && !path.equals("/api/v1/uploadFiles")) {
            status = 404;
            body = "{\"message\":\"Not found\"}";
        } else if (account == null) {
            body = AUTH_FAILED;
        } else if (path.endsWith("milestoneType")) {
            body = json(map("mile_type", account.get("mile_type")));
        } else if (path.endsWith("getFileData")) {
            body = fileData(account.get("username"), form);
        } else {
            body = upload(account.get("username"), form);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String authenticate(Map<String, String> form) {
        for (Row account : accounts) {
            if (account.get("username").equals(form.get("username")) && account.get("password").equals(form.get("password"))) {
                String username = account.get("username");
                List<Object> details = new ArrayList<>();
                for (Row student : rows(students, username)) {
                    details.add(map("name", student.get("name"), "info_id", student.get("info_id")));
                }
                Map<String, Object> answer = map("login", "success", "api_token", account.get("api_token"),
                        "student_id", account.get("student_id"), "region_id", account.get("region_id"), "username", username,
                        "isef_exists", account.get("isef_exists"),
                        "isef_common_count", String.valueOf(files(username, "isef_common", null).size()),
                        "isef_default_count", String.valueOf(files(username, "isef_default", null).size()));
                answer.put("studentDetails", details);
                return json(answer);
            }
        }
        return json(map("login", "failed", "message", "Invalid username or password"));
    }

    private String forgotPassword(String domain, String email) {
        for (Row account : accounts) {
            if (account.get("email").equalsIgnoreCase(String.valueOf(email)) && account.get("domain").equalsIgnoreCase(domain)) {
                return json(map("status", "success", "message", "A link to reset your password has been sent to " + email));
            }
        }
        return json(map("status", "failed", "message", "No account of " + domain + " has the email " + email));
    }

    private String fileData(String username, Map<String, String> form) {
        String type = form.get("wizard_type");
        if (type == null) {
            return json(entries(files(username, null, null)));
        }
        switch (type) {
            case "isef_default":
                return json(map("IsefFiles", entries(files(username, type, String.valueOf(form.get("info_id"))))));
            case "isef_common":
                return json(map("IsefFiles", entries(files(username, type, "-"))));
            case "files":
                return json(map("ReqFiles", entries(files(username, type, form.containsKey("info_id") ? form.get("info_id") : "-"))));
            default:
                return json(map("message", "Unknown wizard_type " + type));
        }
    }

    private String upload(String username, Map<String, String> form) throws IOException {
        Row entry = null;
        for (Row file : files(username, null, null)) {
            if (file.get("upload_id").equals(form.get("upload_id")) && file.get("mile_id").equals(form.get("mile_id"))) {
                entry = file;
            }
        }
        int stored = 0;
        for (; entry != null && form.containsKey("file_" + stored); stored++) {
            String name = Paths.get(form.get("filename_" + stored)).getFileName().toString();
            Files.write(uploads.resolve(entry.get("upload_id") + "_" + name), Base64.getMimeDecoder().decode(form.get("file_" + stored)));
            entry.put("file_name", name);
        }
        if (stored == 0) {
            return json(map("result", "failed"));
        }
        entry.put("doc_status", "SUBMITTED");
        return json(map("result", "success"));
    }

    /** The account whose token was sent, when its student_id was sent with it. */
    private Row account(Map<String, String> form) {
        for (Row account : accounts) {
            if (account.get("api_token").equals(form.get("api_token")) && account.get("student_id").equals(form.get("studentId"))) {
                return account;
            }
        }
        return null;
    }

    private static List<Row> rows(List<Row> rows, String username) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (row.get("username").equals(username)) {
                found.add(row);
            }
        }
        return found;
    }

    /** The account's files of that wizard_type and info_id ("-" for the whole team); null matches all. */
    private List<Row> files(String username, String type, String infoId) {
        List<Row> found = new ArrayList<>();
        for (Row file : rows(files, username)) {
            if ((type == null || file.get("wizard_type").equals(type)) && (infoId == null || file.get("info_id").equals(infoId))) {
                found.add(file);
            }
        }
        return found;
    }

    private static List<Object> entries(List<Row> rows) {
        List<Object> entries = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> entry = new LinkedHashMap<>(row);
            entry.remove("username");
            entry.remove("wizard_type");
            entry.put("upload_student_id", "-".equals(row.get("info_id")) ? "" : row.get("info_id"));
            entry.remove("info_id");
            entries.add(entry);
        }
        return entries;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
