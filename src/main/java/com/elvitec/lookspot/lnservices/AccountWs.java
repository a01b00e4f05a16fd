/*
 * Wraps the app's account and test-record web service in blocking HTTP calls, each made through
 * the OkHttpClient that the instance owns. Most operations come in two forms. The plain form puts
 * the client id, the signature and every argument into URL query parameters of an empty POST. The
 * form ending in Auth sends a JSON or multipart body and carries the client id and signature as
 * HTTP Basic credentials. Every call parses a JSON reply with code, description and result, copies
 * them into the instance fields, and counts code "1" as success. The getters therefore report only
 * the most recent call made on that instance.
 */
package com.elvitec.lookspot.lnservices;

import android.util.Log;

import com.elvitec.lookspot.Singleton;
import com.elvitec.lookspot.persistence.TestResult;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method is synchronous: OkHttp's execute() blocks the calling thread until the
 * reply arrives or the call fails. On Android these methods must run off the main thread, because
 * the platform rejects network access there.
 */
public class AccountWs {
    // The setting lookspot.ws.url points the app at another host, such as a local stand-in
    public static final String LN_SERVICES_BASE_URL = System.getProperty("lookspot.ws.url",
            "https://ws.service.example/lookspotapi/ws/");
    /**
     * These defaults are copied into client and signature for every new instance, and setClient
     * and setSignature replace them before a call. They travel either as query parameters or as
     * the user and password of the Basic header, depending on which form of a method is used.
     */
    public static final String LN_SERVICES_DEFAULT_CLIENT = "YOUR_CLIENT_ID";
    public static final String LN_SERVICES_DEFAULT_SIGNATURE = "YOUR_CLIENT_SIGNATURE";

    /**
     * Tag used for the request and reply lines written with Log.d.
     */
    private static final String TAG = "AccountWs";

    /**
     * Built separately in each constructor, so every AccountWs has its own connection pool.
     * Because only MODERN_TLS and COMPATIBLE_TLS are listed, it never opens an unencrypted
     * connection.
     */
    private OkHttpClient httpClient;

    private String client = LN_SERVICES_DEFAULT_CLIENT;
    private String signature = LN_SERVICES_DEFAULT_SIGNATURE;
    /**
     * Session token sent by the calls that act on a signed-in account: changePassword, addTest,
     * uploadImage, saveTestResult, getTestResults, sendTestReport and the report-email calls. The
     * sign-up, sign-in, forgot-password, feedback and delete-account calls do not send it.
     */
    private String passToken;

    /**
     * Overwritten by every request method. It holds the server's code, or "0" when a caught
     * exception or a non-2xx status ends the call. It is null until the first call.
     */
    private String errorCode;
    /**
     * For signIn this holds the pass token, and for addTest on code "1" the test record id.
     * Otherwise it holds the server's result text or "failure". uploadImage is the exception: when
     * it catches an exception, the exception text goes here.
     */
    private String result;
    /**
     * Usually holds the server's description, or the exception message after an IOException. It
     * holds the fixed text "Json Exception" when parsing or a missing key stopped the call, and
     * the response's toString() after a non-2xx status in the Auth forms.
     */
    private String description;

    /**
     * Takes the pass token from the shared Singleton when the object is built. The field keeps the
     * String it was given, so a token stored in the Singleton later is not seen unless
     * setPassToken is called.
     */
    public AccountWs() {
        passToken = Singleton.getInstance().getPassToken();
        httpClient = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .build();
    }

    /**
     * Uses the given token instead of reading the Singleton. If the token is null, the query forms
     * send a bare passtoken name with no value. The JSON forms omit the key, because
     * JSONObject.put with a null value removes the mapping.
     */
    public AccountWs(String passToken) {
        this.passToken = passToken;
        httpClient = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .build();
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPassToken() {
        return passToken;
    }

    public void setPassToken(String passToken) {
        this.passToken = passToken;
    }

    /**
     * Read these three after a call returns to learn the outcome. The catch blocks set errorCode
     * to "0", but a server reply could carry the same code, so "0" alone does not prove a local
     * failure.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Create an account. Client and signature are sent as query parameters.
     * The server returns code 1 on success.
     */
    public boolean signUp(String userId, String password, String firstName, String lastName) {
        // The plain form sends everything, including the password, in the query string of an empty
        // POST.
        String url = LN_SERVICES_BASE_URL + "signuplookspot";
        // HttpUrl.parse returns null for a malformed base URL. newBuilder then throws before the
        // try block, so a bad property value reaches the caller as an exception instead of a false
        // return.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        // HttpUrl.Builder percent-encodes each value. A password containing characters such as '&'
        // or '=' therefore reaches the server as one parameter.
        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("userid", userId);
        httpBuilder.addQueryParameter("password", password);
        httpBuilder.addQueryParameter("firstName", firstName);
        httpBuilder.addQueryParameter("lastName", lastName);

        // OkHttp refuses a POST without a body, so an empty text/plain body is attached while all
        // the data stays in the URL.
        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        // redact() replaces the path and query with "/...". The logged line shows only scheme and
        // host and none of the parameters, the password among them.
        Log.d(TAG, "SignUp: " + httpBuilder.build().redact());

        try {
            // execute() blocks until headers arrive. string() then reads the whole reply body into
            // memory and closes it, so the body can be read only once.
            Response response = httpClient.newCall(request).execute();
            // The HTTP status is not checked here. An error page that is not JSON makes the
            // JSONObject constructor throw, and the call ends with "Json Exception" instead of the
            // status.
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            // getString throws when a key is missing. For example, a reply
            // {"code":"1","result":"ok"} sets errorCode to "1", then fails on description, and the
            // JSONException branch resets errorCode to "0" and returns false.
            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            // On Android, getString also turns a numeric code into text, so a reply of
            // {"code":1,...} still compares equal to "1".
            return errorCode.equals("1");
        } catch (IOException e) {
            // The network failure text goes into description, and result becomes the fixed word
            // "failure".
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Create an account. Client and signature are sent as basic authorization.
     * The server returns code 1 on success.
     */
    public boolean signUpAuth(String userId, String password, String firstName, String lastName) {
        // The Auth form moves the user data into a JSON body and the client credentials into the
        // Authorization header, so the query string is empty.
        JSONObject paramJsonObject = new JSONObject();

        // put is declared to throw JSONException, so building the body needs its own catch. That
        // catch gives the same failure state as a bad reply.
        try {
            paramJsonObject.put("userid", userId);
            paramJsonObject.put("password", password);
            paramJsonObject.put("firstName", firstName);
            paramJsonObject.put("lastName", lastName);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        // No charset is named in the media type, so OkHttp encodes the JSON string as UTF-8 when
        // it writes the body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        // Credentials.basic joins client and signature as "client:signature", Base64-encodes the
        // pair and prefixes "Basic ".
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "signuplookspot")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "SignUp: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            // The Auth forms check the status before parsing. A 4xx or 5xx reply leaves
            // description holding the response summary of protocol, code, message and URL, and the
            // body is never read.
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            // Success again means code "1". Any other code returns false with the server's
            // description and result kept for the caller.
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Signs in with user id and password. On code "1" the pass token inside the nested result
     * object is copied into result and true is returned. The token is not stored in passToken or
     * the Singleton here, so the caller must pass it on.
     */
    public boolean signIn(String userId, String password) {
        String url = LN_SERVICES_BASE_URL + "signinlookspot";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("userid", userId);
        httpBuilder.addQueryParameter("password", password);

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "SignIn: " + httpBuilder.build().redact());

        // This try also catches any other exception thrown while reading the reply, and records
        // its message the same way as a network failure.
        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            // On success the reply's result must be an object with a passtoken entry. A plain
            // string there makes getJSONObject throw, and the call returns false with "Json
            // Exception".
            if(errorCode!=null && errorCode.equals("1")) {
                result = jsonObject.getJSONObject("result").getString("passtoken");
                return true;
            } else {
                // On any other code, result carries the server's text for the refusal.
                result = jsonObject.getString("result");
                return false;
            }
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        } catch (Exception e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        }
    }

    /**
     * JSON and Basic-header form of signIn. It reads the token from the same nested object and
     * likewise leaves passToken unchanged.
     */
    public boolean signInAuth(String userId, String password) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("userid", userId);
            paramJsonObject.put("password", password);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "signinlookspot")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "SignIn: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            // A non-2xx status stops here before the token lookup, so result is "failure" rather
            // than a token.
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            if(errorCode!=null && errorCode.equals("1")) {
                result = jsonObject.getJSONObject("result").getString("passtoken");
                return true;
            } else {
                result = jsonObject.getString("result");
                return false;
            }
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        } catch (Exception e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        }
    }

    /**
     * Sends only the user id with the client credentials. No session is involved, so passToken is
     * not read.
     */
    public boolean forgotPassword(String userId) {
        String url = LN_SERVICES_BASE_URL + "forgotpwdlookspot";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("userid", userId);

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "ForgotPassword: " + httpBuilder.build().redact());

        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        } catch (Exception e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        }
    }

    /**
     * JSON form of forgotPassword. The body holds only userid, and a null userId leaves the body
     * as an empty object.
     */
    public boolean forgotPasswordAuth(String userId) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("userid", userId);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "forgotpwdlookspot")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "ForgotPassword: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        } catch (Exception e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        }
    }

    /**
     * Needs a session: the stored passToken is sent with the old and new password. The plain form
     * carries both passwords in the URL, which the redacted log line hides.
     */
    public boolean changePassword(String oldPassword, String newPassword) {
        String url = LN_SERVICES_BASE_URL + "changepwdlookspot";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("passtoken", passToken);
        httpBuilder.addQueryParameter("oldpassword", oldPassword);
        httpBuilder.addQueryParameter("newpassword", newPassword);

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "ChangePassword: " + httpBuilder.build().redact());

        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * JSON form of changePassword. If passToken is null the passtoken key is left out of the body
     * entirely.
     */
    public boolean changePasswordAuth(String oldPassword, String newPassword) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("passtoken", passToken);
            paramJsonObject.put("oldpassword", oldPassword);
            paramJsonObject.put("newpassword", newPassword);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "changepwdlookspot")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "ChangePassword: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Identifies the account by the acctUsername argument rather than by passToken. The endpoint
     * is the "add" sub-path of feedbacklookspot.
     */
    public boolean feedback(String acctUsername, String feedback) {
        String url = LN_SERVICES_BASE_URL + "feedbacklookspot/add";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("acctusername", acctUsername);
        httpBuilder.addQueryParameter("feedback", feedback);

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "Feedback: " + httpBuilder.build().redact());

        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * JSON form of feedback with the same two keys and the Basic header.
     */
    public boolean feedbackAuth(String acctUsername, String feedback) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("acctusername", acctUsername);
            paramJsonObject.put("feedback", feedback);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "feedbacklookspot/add")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "FeedBack: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Registers a test for the signed-in account and, on code "1", puts the new test record id
     * into result for later image uploads and the saved result. The return value only says that a
     * reply was parsed: it is true for any code, so callers must check getErrorCode to tell
     * success from refusal.
     */
    public boolean addTest(String readerSerial, String testId, String place, String city, String country, Date timeLocal,
                           String mode) {
        String url = LN_SERVICES_BASE_URL + "ctestlookspot/addtest";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("passtoken", passToken);
        httpBuilder.addQueryParameter("testid", testId);
        httpBuilder.addQueryParameter("place", place);
        httpBuilder.addQueryParameter("city", city);
        httpBuilder.addQueryParameter("country", country);
        // getTime gives milliseconds since the epoch, sent as decimal text. A null timeLocal
        // throws here, before the try block, so the exception reaches the caller.
        httpBuilder.addQueryParameter("timestamp", Long.toString(timeLocal.getTime()));
        httpBuilder.addQueryParameter("mode", mode);
        // the serial is the part after the first '-' of the reader name
        int index = readerSerial.indexOf("-");
        // For example, "Reader-  1234 " has '-' at index 6, so substring(7) gives "  1234 " and
        // trim gives "1234". "AB-CD-EF" keeps "CD-EF", and a name with no '-' sends the fixed
        // eight-zero text.
        String serial = index != -1 ? readerSerial.substring(index+1).trim() : "00000000";
        httpBuilder.addQueryParameter("readerserial", serial);
        // DateFormat uses the device's default locale and time zone. The same instant can
        // therefore arrive as different text from phones set up differently, while timestamp stays
        // comparable.
        httpBuilder.addQueryParameter("localdate", DateFormat.getDateInstance(DateFormat.MEDIUM).format(timeLocal));
        httpBuilder.addQueryParameter("localtime", DateFormat.getTimeInstance(DateFormat.MEDIUM).format(timeLocal));

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "BeginTest: " + httpBuilder.build().redact());

        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            // With code "1", result must be an object holding testRecordId. Any other code copies
            // the server's result text instead.
            if(errorCode!=null && errorCode.equals("1")) {
                result = jsonObject.getJSONObject("result").getString("testRecordId");
            } else {
                result = jsonObject.getString("result");
            }
            // True is returned even when the code is not "1". Only exceptions yield false.
            return true;
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * JSON form of addTest with an extra site entry. The serial is derived the same way, but
     * localdate uses the SHORT date style here, not MEDIUM. Like addTest, it returns true for any
     * parsed reply.
     */
    public boolean addTestAuth(String readerSerial, String testId, String place, String city, String country,
                               String site, Date timeLocal, String mode) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("passtoken", passToken);
            paramJsonObject.put("testid", testId);
            paramJsonObject.put("place", place);
            paramJsonObject.put("city", city);
            paramJsonObject.put("country", country);
            paramJsonObject.put("site", site);
            paramJsonObject.put("timestamp", Long.toString(timeLocal.getTime()));
            paramJsonObject.put("mode", mode);
            // the serial is the part after the first '-' of the reader name
            int index = readerSerial.indexOf("-");
            // A null readerSerial throws NullPointerException inside this try. Only JSONException
            // is caught, so that exception reaches the caller.
            String serial = index != -1 ? readerSerial.substring(index+1).trim() : "00000000";
            paramJsonObject.put("readerserial", serial);
            paramJsonObject.put("localdate", DateFormat.getDateInstance(DateFormat.SHORT).format(timeLocal));
            paramJsonObject.put("localtime", DateFormat.getTimeInstance(DateFormat.MEDIUM).format(timeLocal));
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "ctestlookspot/addtest")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "BeginTest: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            if(errorCode!=null && errorCode.equals("1")) {
                result = jsonObject.getJSONObject("result").getString("testRecordId");
            } else {
                result = jsonObject.getString("result");
            }
            return true;
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Uploads one image file for a test record. It reports through the callback instead of a
     * return value, calling onSuccessed when code is "1" and onFailed for any other code. Any
     * exception caught here leads to onError with a short fixed label, and the callback runs on
     * the calling thread before the method returns.
     */
    public void uploadImage(String testId, String testRecordId, File file, int imageIndex, ResultCallback resultCallback) {
        String url = LN_SERVICES_BASE_URL + "testimagelookspot/upload";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("passtoken", passToken);
        httpBuilder.addQueryParameter("lstestid", testId);
        httpBuilder.addQueryParameter("lstestrecordid", testRecordId);
        // imageIndex is sent as decimal text, so the server can tell several images of one record
        // apart.
        httpBuilder.addQueryParameter("imageindex", Integer.toString(imageIndex));

        try {
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("uploadimage", file.getPath(),
                            RequestBody.create(MediaType.parse("image/*"), file))
                    .build();

            Request request = new Request.Builder()
                    .url(httpBuilder.build().toString())
                    .method("POST", requestBody)
                    .build();

            // No status check is made. A non-JSON error page ends in the JSONException branch and
            // onError("JSON Exception").
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            if(errorCode!=null && errorCode.equals("1")) {
                // UploadImageResult is passed where onSuccessed expects a CommonResult, so it is a
                // CommonResult subtype carrying the same code, result and description.
                UploadImageResult commonResult = new UploadImageResult(errorCode, result, description);
                resultCallback.onSuccessed(commonResult);
            } else {
                CommonResult commonResult = new CommonResult(errorCode, result, description);
                resultCallback.onFailed(commonResult);
            }
        } catch (IOException e) {
            // Unlike the boolean methods, this branch puts the exception text into result and the
            // word "failure" into description.
            errorCode = "0";
            description = "failure";
            result = e.getMessage();
            resultCallback.onError("IO Exception");
        } catch (JSONException e) {
            errorCode = "0";
            description = "failure";
            result = "Json Exception";
            resultCallback.onError("JSON Exception");
        } catch (Exception e) {
            errorCode = "0";
            description = "failure";
            result = e.getMessage();
            resultCallback.onError("Other Exception");
        }
    }

    /**
     * Auth form of uploadImage. The token, test id, record id and image index travel as extra
     * multipart fields next to the file, with no query string. The status is not checked either.
     */
    public void uploadImageAuth(String testId, String testRecordId, File file, int imageIndex, ResultCallback resultCallback) {
        try {
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("uploadimage", file.getPath(),
                            RequestBody.create(MediaType.parse("image/*"), file))
                    .addFormDataPart("passtoken", passToken)
                    .addFormDataPart("lstestid", testId)
                    .addFormDataPart("lstestrecordid", testRecordId)
                    .addFormDataPart("imageindex", Integer.toString(imageIndex))
                    .build();

            Request request = new Request.Builder()
                    .url(LN_SERVICES_BASE_URL + "testimagelookspot/upload")
                    .method("POST", requestBody)
                    .addHeader("Authorization", Credentials.basic(client, signature))
                    .build();

            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            if(errorCode!=null && errorCode.equals("1")) {
                UploadImageResult commonResult = new UploadImageResult(errorCode, result, description);
                resultCallback.onSuccessed(commonResult);
            } else {
                CommonResult commonResult = new CommonResult(errorCode, result, description);
                resultCallback.onFailed(commonResult);
            }
        } catch (IOException e) {
            errorCode = "0";
            description = "failure";
            result = e.getMessage();
            resultCallback.onError("IO Exception");
        } catch (JSONException e) {
            errorCode = "0";
            description = "failure";
            result = "Json Exception";
            resultCallback.onError("JSON Exception");
        } catch (Exception e) {
            errorCode = "0";
            description = "failure";
            result = e.getMessage();
            resultCallback.onError("Other Exception");
        }
    }

    /**
     * Stores the final result text for a test record. It needs the test id and the record id that
     * addTest put into result, plus the stored passToken.
     */
    public boolean saveTestResult(String testId, String testRecordId, String testResult) {
        String url = LN_SERVICES_BASE_URL + "ctestlookspot/saveresult";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("passtoken", passToken);
        httpBuilder.addQueryParameter("testid", testId);
        httpBuilder.addQueryParameter("lstestrecordid", testRecordId);
        httpBuilder.addQueryParameter("result", testResult);

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "SaveResult: " + httpBuilder.build().redact());

        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            // Only code "1" counts as saved. Otherwise getDescription and getResult carry the
            // server's reason.
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * JSON form of saveTestResult. A null testResult drops the result key from the body instead of
     * sending JSON null.
     */
    public boolean saveTestResultAuth(String testId, String testRecordId, String testResult) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("passtoken", passToken);
            paramJsonObject.put("testid", testId);
            paramJsonObject.put("lstestrecordid", testRecordId);
            paramJsonObject.put("result", testResult);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "ctestlookspot/saveresult")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "SaveResult: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Fetches every stored test for the token's account. It returns a list on code "1", and null
     * on any other code or any exception, so null means failure while an empty server array gives
     * an empty list.
     */
    public ArrayList<TestResult> getTestResults() {
        String url = LN_SERVICES_BASE_URL + "ctestlookspot";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("passtoken", passToken);

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "GetResults: " + httpBuilder.build().redact());

        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            if(errorCode!=null && errorCode.equals("1")) {
                // On success, result must be an array of objects.
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                ArrayList<TestResult> testResults = new ArrayList<TestResult>();
                // Each element must carry testId, place, city, country, site, result and
                // timestamp. A single missing key throws JSONException, which discards the partly
                // built list and returns null.
                for(int i=0; i<jsonArray.length(); i++) {
                    TestResult testResult = new TestResult();
                    JSONObject testObject = jsonArray.getJSONObject(i);
                    testResult.setTestId(testObject.getString("testId"));
                    testResult.setPlace(testObject.getString("place"));
                    testResult.setCity(testObject.getString("city"));
                    testResult.setCountry(testObject.getString("country"));
                    testResult.setTestingProviderSite(testObject.getString("site"));
                    testResult.setResult(testObject.getString("result"));
                    // The timestamp arrives as text of milliseconds. "12345" becomes 12345, while
                    // a value that does not parse, such as "abc", leaves it at 0.
                    long timeStamp = 0;
                    try {
                        timeStamp = Long.parseLong(testObject.getString("timestamp"));
                    } catch (NumberFormatException e) {
                        // a non-numeric timestamp is stored as 0
                    }
                    testResult.setTime(timeStamp);
                    testResults.add(testResult);
                }
                return testResults;
            } else {
                result = jsonObject.getString("result");
                // In this branch result carries the server's reason, and the caller gets null.
                return null;
            }
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return null;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return null;
        }
    }

    /**
     * Auth form of getTestResults. The body holds only passtoken, and the same element mapping, 0
     * default for bad timestamps and null-on-failure rule apply.
     */
    public ArrayList<TestResult> getTestResultsAuth() {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("passtoken", passToken);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return null;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "ctestlookspot")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "GetResults: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            // A non-2xx status returns null here, the same value as a refused or unparsable reply,
            // so callers must read getDescription to tell them apart.
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return null;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            if(errorCode!=null && errorCode.equals("1")) {
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                ArrayList<TestResult> testResults = new ArrayList<TestResult>();
                for(int i=0; i<jsonArray.length(); i++) {
                    TestResult testResult = new TestResult();
                    JSONObject testObject = jsonArray.getJSONObject(i);
                    testResult.setTestId(testObject.getString("testId"));
                    testResult.setPlace(testObject.getString("place"));
                    testResult.setCity(testObject.getString("city"));
                    testResult.setCountry(testObject.getString("country"));
                    testResult.setTestingProviderSite(testObject.getString("site"));
                    testResult.setResult(testObject.getString("result"));
                    long timeStamp = 0;
                    try {
                        timeStamp = Long.parseLong(testObject.getString("timestamp"));
                    } catch (NumberFormatException e) {
                        // a non-numeric timestamp is stored as 0
                    }
                    testResult.setTime(timeStamp);
                    testResults.add(testResult);
                }
                return testResults;
            } else {
                result = jsonObject.getString("result");
                return null;
            }
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return null;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return null;
        }
    }

    /**
     * Asks the server to run the testsexcel action for the token's account. Only the code comes
     * back, so true means the request was accepted and nothing is downloaded.
     */
    public boolean sendTestReport() {
        String url = LN_SERVICES_BASE_URL + "ctestlookspot/testsexcel";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        httpBuilder.addQueryParameter("client", client);
        httpBuilder.addQueryParameter("signature", signature);
        httpBuilder.addQueryParameter("passtoken", passToken);

        RequestBody body = RequestBody.create("", MediaType.parse("text/plain"));
        Request request = new Request.Builder()
                .url(httpBuilder.build().toString())
                .method("POST", body)
                .build();
        Log.d(TAG, "Send Test Report: " + httpBuilder.build().redact());

        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Auth form of sendTestReport. The body holds only the pass token.
     */
    public boolean sendTestReportAuth() {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("passtoken", passToken);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "ctestlookspot/testsexcel")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "Send Test Report: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Reads the two report addresses stored on the server and copies them into the Singleton. It
     * returns true on code "1" even if neither address is set there.
     */
    public boolean getReportEmailsAuth() {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("passtoken", passToken);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "lsreportemailsetting/get")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "getReportEmailsAuth: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            // On code "1", result must be an object with both reportemail1 and reportemail2 keys.
            // If either is missing, JSONException is thrown after the first address may already
            // have been saved.
            if(errorCode!=null && errorCode.equals("1")) {
                String email1 = jsonObject.getJSONObject("result").getString("reportemail1");
                // A JSON null read through getString on Android comes back as the text "null".
                // That text is skipped so an earlier stored address is kept rather than replaced
                // by the word "null".
                if(email1!=null && !"null".equals(email1)) {
                    Singleton.getInstance().setEmail1(email1);
                }
                String email2 = jsonObject.getJSONObject("result").getString("reportemail2");
                if(email2!=null && !"null".equals(email2)) {
                    Singleton.getInstance().setEmail2(email2);
                }
                return true;
            } else {
                result = jsonObject.getString("result");
                return false;
            }
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Sends both report addresses for the token's account. Only after code "1" does it copy the
     * given arguments, not values echoed by the server, into the Singleton.
     */
    public boolean setReportEmailsAuth(String email1, String email2) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("passtoken", passToken);
            // A null address removes its key from the body, and the Singleton is then set to null
            // for that slot on success.
            paramJsonObject.put("reportemail1", email1);
            paramJsonObject.put("reportemail2", email2);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "lsreportemailsetting")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "setReportEmailsAuth: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            if(errorCode!=null && errorCode.equals("1")) {
                Singleton.getInstance().setEmail1(email1);
                Singleton.getInstance().setEmail2(email2);
                return true;
            } else {
                // On refusal the Singleton keeps its previous addresses, and result holds the
                // server's text.
                return false;
            }
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Deletes the account by user id and password through the JSON form only. The pass token is
     * not sent, and nothing held locally, such as passToken or the Singleton, is cleared here.
     */
    public boolean deleteAccountAuth(String userId, String password) {
        JSONObject paramJsonObject = new JSONObject();

        try {
            paramJsonObject.put("userid", userId);
            paramJsonObject.put("password", password);
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramJsonObject.toString());
        Request request = new Request.Builder()
                .url(LN_SERVICES_BASE_URL + "lsacctdel")
                .method("POST", body)
                .addHeader("Authorization", Credentials.basic(client, signature))
                .addHeader("Content-Type", "application/json")
                .build();
        Log.d(TAG, "DeleteAccount: " + request.toString());

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                errorCode = "0";
                description = response.toString();
                result = "failure";
                return false;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "Response: " + jsonObject.toString());

            errorCode = jsonObject.getString("code");
            description = jsonObject.getString("description");
            result = jsonObject.getString("result");
            // Success is code "1". Clearing any stored session afterwards is left to the caller.
            return errorCode.equals("1");
        } catch (IOException e) {
            errorCode = "0";
            description = e.getMessage();
            result = "failure";
            return false;
        } catch (JSONException e) {
            errorCode = "0";
            description = "Json Exception";
            result = "failure";
            return false;
        }
    }

    /**
     * Receiver for the outcome of uploadImage and uploadImageAuth, which call it on their own
     * thread before returning. On every path one of onSuccessed, onFailed or onError runs, but
     * onError can also follow the others if they throw.
     */
    public abstract static class ResultCallback {
        /**
         * Called with an UploadImageResult when the server replies with code "1".
         */
        public abstract void onSuccessed(CommonResult commonResult);
        /**
         * Called with a plain CommonResult holding the server's code, result and description when
         * the code is anything other than "1".
         */
        public abstract void onFailed(CommonResult commonResult);
        /**
         * Called with "IO Exception", "JSON Exception" or "Other Exception". The detail is left in
         * the AccountWs result field.
         */
        public abstract void onError(String message);
    }
}
