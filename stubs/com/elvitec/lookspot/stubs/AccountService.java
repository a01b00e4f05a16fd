/*
 * Runs one HTTPS server per JVM: ensureStarted loads the key store, builds a TLS context and binds
 * the address from lookspot.ws.url, treating a BindException as a server already listening. Each
 * request goes through handle, which merges query, JSON or multipart fields with readParams,
 * checks the caller with isClient, then dispatches through serve under the instance lock. Calls
 * other than sign-up, sign-in, password reset, account deletion and feedback need a known
 * passtoken and go on to serveAccount. Accounts, tokens and cassette ids with a saved result stay
 * in memory for the server's life, so they carry over from one test to the next.
 */
package com.elvitec.lookspot.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account web service that AccountWs calls: a small HTTPS server on this machine
 * with its state in memory. It serves the address of the setting lookspot.ws.url with the key
 * store of lookspot.ws.keystore (made by build/android.sh), and answers both forms that AccountWs
 * sends: query parameters with client and signature, and JSON or multipart bodies with basic
 * authorization. Client and signature must equal the settings lookspot.ws.client and
 * lookspot.ws.signature (by default the values that AccountWs sends).
 *
 * Every answer is {"code": "1" on success or another code on refusal, "description", "result"}.
 * The verdict on an uploaded picture stands in for the service's image analysis, with 0.5% of the
 * pixels as the share that makes a line: "2" (invalid) when the file is not a picture or no control
 * line shows (fewer dark pixels: red, green and blue 100 or less), "0" (positive) when a red test
 * line shows (strongly red pixels: red 150 or more, green and blue 100 or less), else "1"
 * (negative).
 */
public class AccountService {
    private static final String PREFIX = "/lookspotapi/ws/";

    private static class Test {
        String recordId, testId, place, city, country, site, timestamp, result;
    }

    private static class Account {
        String password;
        Object email1 = JSONObject.NULL, email2 = JSONObject.NULL;
        final List<Test> tests = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> userIdByToken = new HashMap<>();
    private final Set<String> testIdsWithResult = new HashSet<>();
    private final String client = System.getProperty("lookspot.ws.client", "YOUR_CLIENT_ID");
    private final String signature = System.getProperty("lookspot.ws.signature", "YOUR_CLIENT_SIGNATURE");
    private int nextRecordId = 1;

    private static boolean started = false;

    /**
     * Starts the server once for this JVM; a server already listening on the address serves as is.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (started) {
            return;
        }
        URI uri = URI.create(System.getProperty("lookspot.ws.url"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("lookspot.ws.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("lookspot.ws.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            AccountService service = new AccountService();
            server.createContext(PREFIX, service::handle);
            server.start();
        } catch (BindException e) {
            // another class loader of this JVM started it
        }
        started = true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(exchange, params, files);
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            if (!isClient(exchange, params)) {
                answer = answer("9", "The client is not allowed.", "failure");
            } else {
                synchronized (this) {
                    answer = serve(path, params, files);
                }
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject serve(String path, Map<String, String> params, Map<String, byte[]> files) throws JSONException {
        String userId = params.get("userid");
        Account account = accounts.get(userId);
        switch (path) {
            case "signuplookspot":
                if (userId == null || userId.isEmpty() || params.get("password") == null || account != null) {
                    return answer("2", "This user ID is taken or not valid.", "failure");
                }
                account = new Account();
                account.password = params.get("password");
                accounts.put(userId, account);
                return answer("1", "The account was created.", "success");
            case "signinlookspot":
                if (account == null || !account.password.equals(params.get("password"))) {
                    return answer("0", "The user ID or the password is wrong.", "failure");
                }
                String token = UUID.randomUUID().toString();
                userIdByToken.put(token, userId);
                return answer("1", "Signed in.", new JSONObject().put("passtoken", token));
            case "forgotpwdlookspot":
                return account == null ? answer("0", "This user ID is not known.", "failure")
                        : answer("1", "A link to reset the password was sent to " + userId + ".", "success");
            case "lsacctdel":
                if (account == null || !account.password.equals(params.get("password"))) {
                    return answer("0", "The user ID or the password is wrong.", "failure");
                }
                accounts.remove(userId);
                userIdByToken.values().removeIf(userId::equals);
                return answer("1", "The account was deleted.", "success");
            case "feedbacklookspot/add":
                if (!accounts.containsKey(params.get("acctusername"))) {
                    return answer("0", "This user ID is not known.", "failure");
                }
                return answer("1", "Thank you for your feedback.", "success");
            default:
                String tokenUserId = userIdByToken.get(params.get("passtoken"));
                if (tokenUserId == null) {
                    return answer("8", "The pass token is not valid. Please sign in again.", "failure");
                }
                return serveAccount(path, accounts.get(tokenUserId), params, files);
        }
    }

    private JSONObject serveAccount(String path, Account account, Map<String, String> params, Map<String, byte[]> files)
            throws JSONException {
        switch (path) {
            case "changepwdlookspot":
                if (!account.password.equals(params.get("oldpassword")) || params.get("newpassword") == null) {
                    return answer("0", "The current password is wrong.", "failure");
                }
                account.password = params.get("newpassword");
                return answer("1", "The password was changed.", "success");
            case "ctestlookspot/addtest":
                if (testIdsWithResult.contains(params.get("testid"))) {
                    return answer("3", "This cassette was already used.", "failure");
                }
                Test test = new Test();
                test.recordId = Integer.toString(nextRecordId++);
                test.testId = params.get("testid");
                test.place = params.get("place");
                test.city = params.get("city");
                test.country = params.get("country");
                test.site = params.get("site");
                test.timestamp = params.get("timestamp");
                account.tests.add(test);
                return answer("1", "The test was added.", new JSONObject().put("testRecordId", test.recordId));
            case "testimagelookspot/upload":
                Test uploaded = findTest(account, params.get("lstestrecordid"), params.get("lstestid"));
                if (uploaded == null || !files.containsKey("uploadimage")) {
                    return answer("4", "No such test record, or no image.", "failure");
                }
                return answer("1", "Image " + params.get("imageindex") + " was analysed.", verdict(files.get("uploadimage")));
            case "ctestlookspot/saveresult":
                Test saved = findTest(account, params.get("lstestrecordid"), params.get("testid"));
                if (saved == null || params.get("result") == null) {
                    return answer("4", "No such test record.", "failure");
                }
                saved.result = params.get("result");
                testIdsWithResult.add(saved.testId);
                return answer("1", "The result was saved.", "success");
            case "ctestlookspot":
                JSONArray list = new JSONArray();
                for (Test each : account.tests) {
                    list.put(new JSONObject().put("testId", each.testId).put("place", each.place)
                            .put("city", each.city).put("country", each.country)
                            .put("site", each.site == null ? JSONObject.NULL : each.site)
                            .put("result", each.result == null ? JSONObject.NULL : each.result)
                            .put("timestamp", each.timestamp));
                }
                return answer("1", list.length() + " tests.", list);
            case "ctestlookspot/testsexcel":
                List<String> emails = new ArrayList<>();
                for (Object email : new Object[]{account.email1, account.email2}) {
                    if (email != JSONObject.NULL && !email.toString().isEmpty()) {
                        emails.add(email.toString());
                    }
                }
                if (emails.isEmpty()) {
                    return answer("5", "No report e-mail is set.", "failure");
                }
                return answer("1", "The report of " + account.tests.size() + " tests was sent to "
                        + String.join(", ", emails) + ".", "success");
            case "lsreportemailsetting/get":
                return answer("1", "Report e-mails.", new JSONObject().put("reportemail1", account.email1)
                        .put("reportemail2", account.email2));
            case "lsreportemailsetting":
                account.email1 = params.containsKey("reportemail1") ? params.get("reportemail1") : JSONObject.NULL;
                account.email2 = params.containsKey("reportemail2") ? params.get("reportemail2") : JSONObject.NULL;
                return answer("1", "The report e-mails were saved.", "success");
            default:
                return answer("0", "Unknown call.", "failure");
        }
    }

    private static Test findTest(Account account, String recordId, String testId) {
        for (Test test : account.tests) {
            if (test.recordId.equals(recordId) && test.testId.equals(testId)) {
                return test;
            }
        }
        return null;
    }

    private static String verdict(byte[] image) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            return "2";
        }
        long red = 0, dark = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                if ((rgb >> 8 & 0xff) <= 100 && (rgb & 0xff) <= 100) {
                    if ((rgb >> 16 & 0xff) >= 150) {
                        red++;
                    } else if ((rgb >> 16 & 0xff) <= 100) {
                        dark++;
                    }
                }
            }
        }
        long line = (long) picture.getWidth() * picture.getHeight() / 200;
        return dark < line ? "2" : red >= line ? "0" : "1";
    }

    private static JSONObject answer(String code, String description, Object result) throws JSONException {
        return new JSONObject().put("code", code).put("description", description).put("result", result);
    }

    private boolean isClient(HttpExchange exchange, Map<String, String> params) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            return credentials.equals(client + ":" + signature);
        }
        return client.equals(params.get("client")) && signature.equals(params.get("signature"));
    }

    private static void readParams(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException, JSONException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("application/json")) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
        } else if (type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
        }
    }

    /**
     * Splits a multipart/form-data body into its fields and, for parts with a file name, files.
     */
    private static void readMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                files.put(name.group(1), bytes);
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
