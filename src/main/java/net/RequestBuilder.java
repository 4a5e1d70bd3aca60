/*
 * Checks a request's fields, then execute opens the connection and applies caller headers. For
 * POST and DELETE it then adds the signing headers and writes the body. Last, readResponse stores
 * the status code and text on the builder for isSuccess and its siblings to read. The request
 * time, taken from the body or the clock, feeds both the abx-auth-time header and the rotation of
 * the signing key. The signature is an HMAC-SHA256 over the MD5 hex of the Base64 body. URLs
 * containing opengdpr_requests, inappmessage or actionhistory get raw JSON; the rest get Base64.
 * applyDefaultHeaders and writeBody each repeat that URL test, so the two must stay in step.
 */
package net;

import app.selvedex.repository.DataRegistry;
import app.tracking.Attempt;
import data.DataKey;
import event.IdentifiedModel;
import app.deeplink.Base64Codec;
import app.deeplink.DeeplinkUtils;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds, signs and sends one HTTP request. Fields are public and set by callers or by
 * withBody()/delete(); each builder stores the response code and body of its last execute().
 */
public class RequestBuilder {

    /**
     * value is passed straight to setRequestMethod; NONE maps to an empty string.
     */
    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        DELETE("DELETE"),
        NONE("");

        public final String value;

        HttpMethod(String value) {
            this.value = value;
        }
    }

    public DataRegistry settings;
    public Context context;

    public JSONObject body;

    public String urlString;

    /**
     * Rebuilt by each readResponse call; it is null until the first response is read.
     */
    public StringBuilder responseBody;
    /**
     * Stays 0 until a response arrives; ApiClient treats 0 as a plain failure.
     */
    public int responseCode;

    /**
     * Caller-supplied headers, applied before the default ones; setRequestProperty replaces
     * values, so a default header of the same name wins.
     */
    public Map<String, String> header;

    public HttpMethod requestMethod;

    /**
     * Holds the rotated signing key from the last applyDefaultHeaders call.
     */
    public String authKey;

    public RequestBuilder(DataRegistry settings, Context context) {
        this.header = new HashMap<>();

        this.settings = settings;
        this.context = context;
    }

    /**
     * Takes the target URL from the model's id.
     */
    public RequestBuilder withBody(IdentifiedModel model) {
        // If the model's JSON cannot be produced, an empty object is sent, so body is never null
        // after withBody().
        this.body = Attempt.of(model::getJson).orElseGet(JSONObject::new);
        this.urlString = model.getId();
        this.requestMethod = HttpMethod.POST;
        return this;
    }

    /**
     * Works like withBody but with DELETE; execute writes and signs a DELETE body just as it does
     * a POST.
     */
    public RequestBuilder delete(IdentifiedModel model) {
        this.body = Attempt.of(model::getJson).orElseGet(JSONObject::new);
        this.urlString = model.getId();
        this.requestMethod = HttpMethod.DELETE;
        return this;
    }

    /**
     * All field problems are collected into one message before the single throw, so the caller
     * sees every missing field at once.
     */
    public String execute() throws Exception {
        StringBuilder sb = new StringBuilder();

        if (urlString == null) {
            sb.append("urlString must not be null.\n");
        }

        if (requestMethod == null) {
            sb.append("requestMethod must not be null.\n");
        }

        if (requestMethod == HttpMethod.POST && body == null) {
            sb.append("body must not be null with POST method.\n");
        }

        // A null header map is replaced so that applyHeaders can iterate without a check.
        if (header == null) {
            header = new HashMap<>();
        }

        if (sb.length() > 0) {
            throw new Exception(sb.toString());
        }

        // Tags this thread's socket traffic for Android network statistics, using the thread id
        // made non-negative.
        TrafficStats.setThreadStatsTag(Math.abs((int) Thread.currentThread().getId()));

        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = openConnection(urlString);
            applyHeaders(httpURLConnection);
            if (requestMethod == HttpMethod.POST || requestMethod == HttpMethod.DELETE) {
                applyDefaultHeaders(httpURLConnection);
                writeBody(httpURLConnection);
            }
            readResponse(httpURLConnection);

        } catch (IOException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        TrafficStats.clearThreadStatsTag();

        // Returns null only when no response was ever read on this builder; an error reply with no
        // body gives an empty string.
        return this.responseBody != null ? this.responseBody.toString() : null;
    }

    public boolean isSuccess() {
        // Covers 200 to 299.
        return 200 <= responseCode && responseCode < 300;
    }

    public boolean isNotFoundOrServerError() {
        // Covers 404 and 500 to 599. A 400 is separate, and codes such as 401 or 3xx match none of
        // these checks.
        return responseCode == HttpURLConnection.HTTP_NOT_FOUND || (500 <= responseCode && responseCode < 600);
    }

    public boolean isBadRequest() {
        return responseCode == HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * Sets 60-second read and connect timeouts.
     */
    public final HttpURLConnection openConnection(String urlString) throws IOException {
        URL url;
        url = new URL(urlString);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setReadTimeout(60000);
        httpURLConnection.setConnectTimeout(60000);

        if (urlString.startsWith("https")) {
            HttpsURLConnection https = (HttpsURLConnection) httpURLConnection;
            // Below Lollipop, an HTTPS connection first asks Play services to update the security
            // provider. Failures are only logged, and the connection goes ahead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    SSLContext.getInstance("TLSv1.2");
                } catch (NoSuchAlgorithmException e) {
                    AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                }
                try {
                    ProviderInstaller.installIfNeeded(context.getApplicationContext());
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                }
            }
        }

        httpURLConnection.setRequestMethod(requestMethod.value);
        // Redirects are not followed, so a 3xx status reaches the caller as is.
        httpURLConnection.setInstanceFollowRedirects(false);
        return httpURLConnection;
    }

    public final void applyHeaders(HttpURLConnection httpURLConnection) {
        {
            for (Map.Entry<String, String> entry : this.header.entrySet()) {
                httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sets User-Agent, Content-Type and the abx-auth-time / abx-auth-cs signing headers. Relies on
     * body being non-null, which withBody() and delete() ensure.
     */
    public final void applyDefaultHeaders(HttpURLConnection httpURLConnection) {
        {
            // A registry value that is missing becomes the text "null" through String.format.
            httpURLConnection.setRequestProperty("User-Agent", String.format("IGAWorks/%s (Android %s; U; %s Build/%s)",
                    "2.3.0.1",
                    settings.getString(DataKey.STRING_OS, null),
                    settings.getString(DataKey.STRING_MODEL, null),
                    settings.getString(DataKey.STRING_BUILD_ID, null)
            ));

            // Uses the same URL test as writeBody: JSON bodies are labelled application/json, and
            // Base64 bodies application/octet-stream.
            if (urlString.contains("opengdpr_requests") || urlString.contains("inappmessage") ||
                    urlString.toLowerCase(Locale.ENGLISH).contains("actionhistory")) {
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            } else {
                httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream; charset=utf-8");
            }

            SimpleDateFormat isoFormat = DeeplinkUtils.createGmtFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date requestDate = null;
            try {
                // Uses common.request_datetime when it is a string in this GMT format. A missing
                // field, a wrong type or a parse error falls back to the current time, so
                // requestDate is never null after the finally block.
                if (body.has("common")) {
                    JSONObject common = body.getJSONObject("common");
                    if (common.has("request_datetime")) {
                        Object requestDatetime = common.get("request_datetime");
                        if (requestDatetime instanceof String) {
                            requestDate = isoFormat.parse((String) requestDatetime);
                        }
                    }
                }
            } catch (JSONException | ParseException e) {
                AbxLog.w(Arrays.toString(e.getStackTrace()), true);
            } finally {
                if (requestDate == null) {
                    requestDate = new Date();
                }
            }

            // The signing key is rotated by an offset derived from the hour of the request time.
            DateFormat hourFormat = DeeplinkUtils.createGmtFormat("HH");
            String secretKey = settings.getString(DataKey.STRING_SECRETKEY, "");
            char[] keySuffix = {'U', 'E', 'x', 'B', 'Q', '0', 'V', 'I', 'T', '0', 'x', 'E', 'U', 'g', '=', '='};
            // The offset always falls in 0..31. For example, hour 00 gives 41454 % 32 = 14, and
            // hour 13 gives (637 + 41454) % 32 = 42091 % 32 = 11.
            int offset = (Integer.parseInt(hourFormat.format(requestDate)) * 49 + 41454) % 32;

            String encodedKeySuffix = String.valueOf(keySuffix);
            String decodedKeySuffix;
            // Decodes Base64 inline. The input length must be a multiple of 4, trailing '=' are
            // stripped, and the output size is encodedLength * 3 / 4 bytes.
            if (CommonUtils.isNullOrEmpty(encodedKeySuffix)) {
                decodedKeySuffix = "";
            } else {
                char[] encoded = encodedKeySuffix.toCharArray();
                int encodedLength = encoded.length;
                if (encodedLength % 4 != 0) {
                    // This IllegalArgumentException is unchecked and not an IOException, so it
                    // escapes execute after the connection is disconnected.
                    throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
                }
                while (encodedLength > 0 && encoded[encodedLength - 1] == '=') {
                    encodedLength--;
                }
                int decodedLength = encodedLength * 3 / 4;
                byte[] decoded = new byte[decodedLength];
                int in = 0;
                int out = 0;
                while (in < encodedLength) {
                    char c0 = encoded[in++];
                    char c1 = encoded[in++];
                    // A short final group is filled with 'A'. The bytes that filler yields are
                    // dropped by the out < decodedLength checks below. For example, 6 characters
                    // give 4 bytes: 3 from the first group and 1 from the second.
                    char c2 = in < encodedLength ? encoded[in++] : 'A';
                    char c3 = in < encodedLength ? encoded[in++] : 'A';
                    // Characters above 127 are rejected before they index the table; a negative
                    // table entry marks a character that is not Base64.
                    if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                    }
                    byte b0 = Base64Codec.decodeTable[c0];
                    byte b1 = Base64Codec.decodeTable[c1];
                    byte b2 = Base64Codec.decodeTable[c2];
                    byte b3 = Base64Codec.decodeTable[c3];
                    if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                    }
                    // Joins four 6-bit values into three bytes: 6+2 bits, then 4+4, then 2+6.
                    int o0 = b0 << 2 | b1 >>> 4;
                    int o1 = (b1 & 0xf) << 4 | b2 >>> 2;
                    int o2 = (b2 & 3) << 6 | b3;
                    decoded[out++] = (byte) o0;
                    if (out < decodedLength) {
                        decoded[out++] = (byte) o1;
                    }
                    if (out < decodedLength) {
                        decoded[out++] = (byte) o2;
                    }
                }
                // new String(decoded) uses the platform's default charset.
                decodedKeySuffix = new String(decoded);
            }

            String keySource = secretKey + decodedKeySuffix;
            // Rotates the key left by offset, e.g. "abcdef" with offset 2 gives "cdefab".
            this.authKey = keySource.substring(offset) + keySource.substring(0, offset);

            httpURLConnection.setRequestProperty("abx-auth-time", isoFormat.format(requestDate));

            // The checksum starts as the Base64 of the body JSON, then becomes its MD5 as
            // uppercase hex. If MD5 is unavailable, the Base64 text itself is signed.
            String checksum = Base64Codec.encode(body.toString());
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(checksum.getBytes());
                byte[] digest = md5.digest();
                StringBuffer hex = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    hex.append(String.format("%02X", digest[i] & 0xff));
                }
                checksum = hex.toString();
            } catch (NoSuchAlgorithmException e) {
                AbxLog.w(Arrays.toString(e.getStackTrace()), true);
            }

            String signature;
            try {
                Mac hmac = Mac.getInstance("HmacSHA256");
                hmac.init(new SecretKeySpec(this.authKey.getBytes(), "HmacSHA256"));
                // Signs the checksum bytes with authKey and writes each byte as two lowercase hex
                // digits. For example, byte -1 becomes 255, giving "ff", and byte 10 gives "0a".
                // If HMAC fails, the signature header is sent empty.
                byte[] raw = hmac.doFinal(checksum.getBytes());
                StringBuffer hex = new StringBuffer();
                for (int i = 0; i < raw.length; i++) {
                    int value = raw[i];
                    if (raw[i] < 0) {
                        value += 256;
                    }
                    if (value < 16) {
                        hex.append("0");
                    }
                    hex.append(Integer.toString(value, 16));
                }
                signature = hex.toString();
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                signature = "";
            }

            httpURLConnection.setRequestProperty("abx-auth-cs", signature);

            httpURLConnection.setDoInput(true);
            // Output must be enabled before writeBody calls getOutputStream.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        }
    }

    /**
     * Sends the same text that applyDefaultHeaders signed: raw JSON for the three marked URLs,
     * otherwise the Base64 of body.toString().
     */
    public final void writeBody(HttpURLConnection httpURLConnection) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                httpURLConnection.getOutputStream(), "UTF-8"
        ));

        if (urlString.contains("opengdpr_requests") || urlString.contains("inappmessage") ||
                urlString.toLowerCase(Locale.ENGLISH).contains("actionhistory")) {
            bufferedWriter.write(body.toString());
        } else {
            bufferedWriter.write(Base64Codec.encode(body.toString()));
        }

        bufferedWriter.flush();
        bufferedWriter.close();
    }

    /**
     * getResponseCode completes the exchange. A 2xx body is read from the input stream, any other
     * from the error stream.
     */
    public final void readResponse(HttpURLConnection httpURLConnection) throws IOException {
        InputStream inputStream;
        BufferedReader bufferedReader;
        String line;

        // Reset on each call, so a new response never appends to the last one.
        responseBody = new StringBuilder();
        responseCode = httpURLConnection.getResponseCode();
        if (200 <= responseCode && responseCode <= 299) {
            inputStream = httpURLConnection.getInputStream();
        } else {
            inputStream = httpURLConnection.getErrorStream();
        }
        // An error status without a body has no error stream; the body stays empty.
        if (inputStream == null) {
            return;
        }

        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        // readLine drops line breaks, so a multi-line body is joined into one line; bytes are read
        // in the default charset.
        while ((line = bufferedReader.readLine()) != null) {
            responseBody.append(line);
        }

        bufferedReader.close();
    }
}
