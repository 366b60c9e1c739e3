/*
 * Builds OAuth 1.0 signed requests for the request-token and access-token exchanges, sends them
 * through an AsyncConnection and hands the parsed token and secret back through
 * OauthObjectListener. The static helpers make the timestamp, the nonce, the sorted and encoded
 * base string, the HMAC-SHA1 signature and the query-string or Authorization-header form of the
 * parameters. An instance is built with a consumer key and secret, gets a listener, runs
 * pullRequestTokenAndSecret, takes the authorized token and verifier through
 * setAuthorizeTokenAndVerifier, then runs pullAccessTokenAndSecret, which reads those stored
 * values. Replies arrive in onAsyncConnectionResult, which parses them and records an outcome in
 * two fields; onAsyncConnectionComplete then reports that outcome. The saved request URIs tell the
 * two flows apart.
 */
package com.galtalor.obsidian.util;

import android.text.TextUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Implements the connection listener so that every AsyncConnection this object creates delivers
 * its per-request result and its completion back here. The same instance serves both the
 * request-token and the access-token flow.
 */
public class OauthObject implements AsyncConnection.AsyncConnectionListener {

    // **********************************************************************
    // Constants
    // **********************************************************************

    // Constants for HTTP methods
    public static final String HTTP_METHOD_GET = "GET";
    /**
     * The only two method names accepted by createBaseString and both pull methods. Input is
     * trimmed and then compared exactly, so "get" or "Post" is rejected.
     */
    public static final String HTTP_METHOD_POST = "POST";

    /**
     * Parameter names used to build the base string, the query string and the header. The token
     * name is also used to find values in the server reply.
     */
    private static final String NAME_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private static final String NAME_OAUTH_CALLBACK = "oauth_callback";
    private static final String NAME_OAUTH_TOKEN = "oauth_token";
    private static final String NAME_OAUTH_VERIFIER = "oauth_verifier";
    private static final String NAME_OAUTH_TIMESTAMP = "oauth_timestamp";
    private static final String NAME_OAUTH_NONCE = "oauth_nonce";
    private static final String NAME_OAUTH_SIGNING_METHOD = "oauth_signature_method";
    private static final String NAME_OAUTH_SIGNATURE = "oauth_signature";
    private static final String NAME_OAUTH_VERSION = "oauth_version";


    // **********************************************************************
    // Static Functions
    // **********************************************************************

    // Creates timestamp (in seconds).
    //
    // NOTICE:
    // [date] is to create the OAuth timestamp based on a certain time; when null, the current system time is used.
    public static long createTimestamp(Date date) {

        // Milliseconds are divided by 1000 with integer division, so the fraction is dropped; for
        // example 1500 ms gives 1 and 999 ms gives 0.
        return (date != null) ? (date.getTime() / 1000L) : (System.currentTimeMillis() / 1000L);
    }

    // Creates timestamp from server time.
    public static long createTimestampFromServerTime(String url, String serverResponseHeader) {

        // Stays -1 when the header is missing or the request throws; createBaseString rejects any
        // timestamp below 1, so callers can pass this value on and fail there.
        long timestamp = -1L;

        // A new client is made for each call, and its connection manager is shut down in the
        // finally block whether the try returns a value or the catch runs.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet connection = new HttpGet(url);
            HttpResponse response = client.execute(connection);

            // look for the header carrying the server time
            for (Header header : response.getAllHeaders()) {
                // Only the response header name is lowercased, so the caller must pass
                // serverResponseHeader in lowercase (for example "date") or no header ever
                // matches.
                if (TextUtils.equals(header.getName().toLowerCase(), serverResponseHeader)) {
                    // Date(String) parses the header text; text it cannot parse throws
                    // IllegalArgumentException, which the catch below turns into a result of -1.
                    Date date = new Date(header.getValue());
                    timestamp = date.getTime() / 1000L;
                    // The first matching header wins; later headers with the same name are not
                    // read.
                    return timestamp;
                }
            }
            return timestamp;
        }
        catch (Throwable t) {
            // Every Throwable, including network and parse errors, is only logged; control then
            // falls through to return -1 after the finally block has shut down the client.
            Util.logE("OauthObject.createTimestampFromServerTime() :: EXCEPTION:" + t.toString());
        }
        finally {
            client.getConnectionManager().shutdown();
        }
        return timestamp;
    }

    // Creates nonce. (using time hash)
    public static String createNonce(long timestamp) {

        // The nonce is derived only from the timestamp passed in, so two calls with the same
        // second-resolution timestamp produce the same nonce.
        return Base64.getEncryptedHash("SHA-1", Long.toString(timestamp));
    }

    // Creates base string for signature.
    //
    // NOTE: do not escape any parameters nor the added keys-values!!!
    public static String createBaseString(String consumerKey,
                                          String httpMethod,
                                          String requestUrl,
                                          String extraParameters,
                                          String oauthCallback,
                                          String oauthToken,
                                          String oauthVerifier,
                                          long timestamp,
                                          String nonce,
                                          String oauthSigningMethod,
                                          String version) {

        // Each required argument that fails a check is logged and null is returned, with no
        // exception. A null result then makes createSignature return null as well.
        if (TextUtils.isEmpty(consumerKey)) {
            Util.logE("OAuthObject.createBaseString() :: [consumerKey] can't be empty or null");
            return null;
        }
        consumerKey = consumerKey.trim();

        if (TextUtils.isEmpty(httpMethod)) {
            Util.logE("OAuthObject.createBaseString() :: [httpMethod] can't be null or empty");
            return null;
        }
        httpMethod = httpMethod.trim();
        // The method must be exactly GET or POST after trimming; any other value stops the build.
        if ((!TextUtils.equals(httpMethod, HTTP_METHOD_GET)) && (!TextUtils.equals(httpMethod, HTTP_METHOD_POST))) {
            Util.logE("OAuthObject.createBaseString() :: [httpMethod] can be only one of OAUTH_TYPE_ values");
            return null;
        }

        if (TextUtils.isEmpty(requestUrl)) {
            Util.logE("OAuthObject.createBaseString() :: [url] can't be empty or null");
            return null;
        }
        requestUrl = requestUrl.trim();

        // Empty or null extra parameters become "", so the split below is skipped and only the
        // OAuth entries are signed.
        if (!TextUtils.isEmpty(extraParameters)) {
            extraParameters = extraParameters.trim();
        }
        else {
            extraParameters = "";
        }
        if (!TextUtils.isEmpty(oauthCallback)) {
            oauthCallback = oauthCallback.trim();
        }
        if (!TextUtils.isEmpty(oauthToken)) {
            oauthToken = oauthToken.trim();
        }
        if (!TextUtils.isEmpty(oauthVerifier)) {
            oauthVerifier = oauthVerifier.trim();
        }

        // Values below 1 are rejected, which covers the -1 default of the holder classes and the
        // failure value of createTimestampFromServerTime.
        if (timestamp < 1L) {
            Util.logE("OAuthObject.createBaseString() :: [timestamp] can't be null or negative");
            return null;
        }

        if (TextUtils.isEmpty(nonce)) {
            Util.logE("OAuthObject.createBaseString() :: [nonce] can't be empty or null");
            return null;
        }
        nonce = nonce.trim();

        if (TextUtils.isEmpty(oauthSigningMethod)) {
            Util.logE("OAuthObject.createBaseString() :: [signingMethod] can't be empty or null");
            return null;
        }
        oauthSigningMethod = oauthSigningMethod.trim();

        if (TextUtils.isEmpty(version)) {
            Util.logE("OAuthObject.createBaseString() :: [version] can't be empty or null");
            return null;
        }
        version = version.trim();

        // sort the array
        ArrayList<String> requestParameters;
        if (!TextUtils.isEmpty(extraParameters)) {
            // Extra parameters are split on '&' and each "name=value" piece is kept exactly as
            // given, so any percent-encoding of values must already have been done by the caller.
            requestParameters = new ArrayList<String>(Arrays.asList(extraParameters.split("&")));
        }
        else {
            requestParameters = new ArrayList<String>();
        }
        // The five mandatory OAuth entries are always added; the signature is not, because it is
        // the value being computed from this string.
        requestParameters.add(NAME_OAUTH_CONSUMER_KEY+"="+consumerKey);
        requestParameters.add(NAME_OAUTH_TIMESTAMP+"="+timestamp);
        requestParameters.add(NAME_OAUTH_NONCE+"="+nonce);
        requestParameters.add(NAME_OAUTH_SIGNING_METHOD+"="+oauthSigningMethod);
        requestParameters.add(NAME_OAUTH_VERSION+"="+version);
        // Callback, token and verifier are added only when non-empty. The request-token flow
        // passes a callback, and the access-token flow passes a token and a verifier.
        if (!TextUtils.isEmpty(oauthCallback)) {
            requestParameters.add(NAME_OAUTH_CALLBACK+"="+oauthCallback);
        }
        if (!TextUtils.isEmpty(oauthToken)) {
            requestParameters.add(NAME_OAUTH_TOKEN+"="+oauthToken);
        }
        if (!TextUtils.isEmpty(oauthVerifier)) {
            requestParameters.add(NAME_OAUTH_VERIFIER+"="+oauthVerifier);
        }
        // Sorts whole "name=value" strings by char code, which orders by name first. Example:
        // "a=1" sorts before "ab=1" because '=' (0x3D) is lower than 'b' (0x62). Uppercase names
        // sort before lowercase ones.
        Collections.sort(requestParameters);

        // create parameter string
        String parameters = "";
        // Joins the sorted entries with '&' and no trailing separator. The list is never empty,
        // because the five mandatory entries are always present.
        int countParameters = requestParameters.size();
        for (int i = 0; i < countParameters; i++) {
            parameters += requestParameters.get(i);
            if (i < (countParameters - 1)) {
                parameters += "&";
            }
        }

        // [httpMethod + url + parameters]
        String baseString = "";
        try {
            baseString += httpMethod;
            baseString += "&";
            // The URL and the joined parameter string are each encoded once, so the '&' and '='
            // inside them become %26 and %3D. Only the two separators stay bare, as in
            // "GET&https%3A%2F%2Fhost%2Fp&a%3D1%26b%3D2".
            baseString += URLEncoder.encode(requestUrl, "UTF-8");
            baseString += "&";
            baseString += URLEncoder.encode(parameters, "UTF-8");
        }
        catch (Exception e) {
            Util.logE("OAuthObject.createBaseString() :: EXCEPTION:" + e.toString());
            baseString = null;
        }

        return baseString;
    }

    // Creates signature.
    public static String createSignature(String signingKey, String baseString) {

        // The key is used as given after trimming; it is not built from the consumer secret here,
        // so the caller supplies the complete signing key.
        if (TextUtils.isEmpty(signingKey)) {
            Util.logE("OAuthObject.createSignature() :: [signingKey] can't be empty or null");
            return null;
        }
        signingKey = signingKey.trim();

        if (TextUtils.isEmpty(baseString)) {
            Util.logE("OAuthObject.createSignature() :: [baseString] can't be empty or null");
            return null;
        }
        baseString = baseString.trim();

        String signature = null;
        try {
            // Both the key and the base string are turned into bytes with the platform default
            // charset, and HMAC-SHA1 is used whatever signing method name was put into the base
            // string.
            SecretKeySpec secret = new SecretKeySpec(signingKey.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secret);
            // HMAC-SHA1 always yields a 20-byte MAC, which is then turned into text below.
            byte[] bytes = mac.doFinal(baseString.getBytes());

            // The encoded text can contain characters such as '+', '/' and '=', which is why the
            // pull methods URL-encode the signature before it goes into a query string or header.
            signature = Base64.encodeToString(bytes, 2);
        }
        catch (Exception e) {
            Util.logE("OAuthObject.createSignature() :: EXCEPTION:" + e.toString());
            signature = null;
        }
        return signature;
    }

    // Creates HTTP header content.
    //
    // NOTE: callback, oauthToken, oauthVerifier and requestVersion can be null or "".
    public static String createHttpHeader(String consumerKey,
                                          String extraRequestParameters,
                                          String oauthCallback,
                                          String oauthToken,
                                          String oauthVerifier,
                                          long timestamp,
                                          String nonce,
                                          String signature,
                                          String signingMethod,
                                          String requestVersion) {

        // The header is derived from the query string, so both carry the same parameters in the
        // same order.
        String queryString = createHttpQueryString(consumerKey,
                                                   extraRequestParameters,
                                                   oauthCallback,
                                                   oauthToken,
                                                   oauthVerifier,
                                                   timestamp,
                                                   nonce,
                                                   signature,
                                                   signingMethod,
                                                   requestVersion);

        String httpHeader = "";
        httpHeader += "OAuth";
        httpHeader += " ";
        // Each '&' becomes `", ` and each '=' becomes `="`; together with the "OAuth " prefix and
        // the closing quote, "a=1&b=2" becomes `OAuth a="1", b="2"`. Values must therefore not
        // contain a raw '&' or '='.
        httpHeader += queryString.replaceAll("&", "\", ").replaceAll("=", "=\"");
        httpHeader += "\"";

        return httpHeader;
    }

    // Creates HTTP query string result.
    //
    // NOTE: callback, oauthToken, oauthVerifier and requestVersion can be null or "".
    public static String createHttpQueryString(String consumerKey,
                                               String extraRequestParameters,
                                               String oauthCallback,
                                               String oauthToken,
                                               String oauthVerifier,
                                               long timestamp,
                                               String nonce,
                                               String signature,
                                               String signingMethod,
                                               String requestVersion) {

        // Entries keep insertion order and are not sorted, unlike in createBaseString; only the
        // base string goes into the signature.
        ArrayList<String> requestParameters;
        // Null or "" skips the extra part.
        if (!TextUtils.isEmpty(extraRequestParameters)) {
            requestParameters = new ArrayList<String>(Arrays.asList(extraRequestParameters.split("&")));
        }
        else {
            requestParameters = new ArrayList<String>();
        }

        // Every optional value is added only when non-empty, so null and "" both leave its entry
        // out.
        if (!TextUtils.isEmpty(consumerKey)) {
            requestParameters.add(NAME_OAUTH_CONSUMER_KEY+"="+consumerKey);
        }
        if (!TextUtils.isEmpty(oauthCallback)) {
            requestParameters.add(NAME_OAUTH_CALLBACK+"="+oauthCallback);
        }
        if (!TextUtils.isEmpty(oauthToken)) {
            requestParameters.add(NAME_OAUTH_TOKEN+"="+oauthToken);
        }
        if (!TextUtils.isEmpty(oauthVerifier)) {
            requestParameters.add(NAME_OAUTH_VERIFIER+"="+oauthVerifier);
        }
        // The timestamp is always added, even when it is the -1 default.
        requestParameters.add(NAME_OAUTH_TIMESTAMP+"="+timestamp);
        if (!TextUtils.isEmpty(nonce)) {
            requestParameters.add(NAME_OAUTH_NONCE+"="+nonce);
        }
        if (!TextUtils.isEmpty(signature)) {
            // The signature is inserted as passed; both pull methods pass it already URL-encoded.
            requestParameters.add(NAME_OAUTH_SIGNATURE+"="+signature);
        }
        if (!TextUtils.isEmpty(signingMethod)) {
            requestParameters.add(NAME_OAUTH_SIGNING_METHOD+"="+signingMethod);
        }
        if (!TextUtils.isEmpty(requestVersion)) {
            requestParameters.add(NAME_OAUTH_VERSION+"="+requestVersion);
        }

        // The entries are joined with '&'. The result is never empty, because the timestamp entry
        // is always present.
        String parameters = "";
        int countParameters = requestParameters.size();
        for (int i = 0; i < countParameters; i++) {
            parameters += requestParameters.get(i);
            if (i < (countParameters - 1)) {
                parameters += "&";
            }
        }

        return parameters;
    }


    // **********************************************************************
    // Listener Interfacing Interface
    // **********************************************************************

    public interface OauthObjectListener extends EventListener {

        // an error equal to 'null' means there is no error
        public void onRequestTokenAndSecretResult(OauthObject oauthObject, Throwable error);

        // an error equal to 'null' means there is no error
        public void onAccessTokenAndSecretResult(OauthObject oauthObject, Throwable error);
    }


    // **********************************************************************
    // OAuth Objects
    // **********************************************************************

    public final class Request {

        /**
         * Holds every input and intermediate value of the request-token call, plus the token and
         * secret parsed from its reply. Null strings and a timestamp of -1 mean unset.
         */
        public String httpMethod = null;
        public String httpQueryString = null;
        public String httpHeader = null;
        public String url = null;
        public String extraParams = null;
        public String callback = null;
        public String signingMethod = null;
        public String version = null;
        public String nonce = null;
        public long timestamp = -1L;
        public String signingKey = null;
        public String baseString = null;
        public String signature = null;
        /**
         * Filled only by onAsyncConnectionResult after a 200 reply that contains both values.
         */
        public String token = null;
        public String secret = null;

        /**
         * Resets every field to its initial value in place; the instance stays usable and is not
         * replaced.
         */
        public void destroy() {
            httpMethod = null;
            httpQueryString = null;
            httpHeader = null;
            url = null;
            extraParams = null;
            callback = null;
            signingMethod = null;
            version = null;
            nonce = null;
            timestamp = -1L;
            signingKey = null;
            baseString = null;
            signature = null;
            token = null;
            secret = null;
        }
    }

    /**
     * Holds the result of the user authorization step. pullAccessTokenAndSecret reads token and
     * verifier from here as oauth_token and oauth_verifier.
     */
    public final class Authorize {

        public String url = null;
        public String token = null;
        public String verifier = null;

        /**
         * Clears all three values; setAuthorizeTokenAndVerifier calls this when an argument is
         * invalid.
         */
        public void destroy() {
            url = null;
            token = null;
            verifier = null;
        }
    }

    /**
     * The access-token counterpart of Request, without a callback; token and secret receive the
     * final access credentials from the reply.
     */
    public final class Access {

        public String httpMethod = null;
        public String httpQueryString = null;
        public String httpHeader = null;
        public String url = null;
        public String extraParams = null;
        public String signingMethod = null;
        public String version = null;
        public String nonce = null;
        public long timestamp = -1L;
        public String signingKey = null;
        public String baseString = null;
        public String signature = null;
        public String token = null;
        public String secret = null;

        /**
         * Resets every field in place, as Request.destroy does.
         */
        public void destroy() {
            httpMethod = null;
            httpQueryString = null;
            httpHeader = null;
            url = null;
            extraParams = null;
            signingMethod = null;
            version = null;
            nonce = null;
            timestamp = -1L;
            signingKey = null;
            baseString = null;
            signature = null;
            token = null;
            secret = null;
        }
    }


    // **********************************************************************
    // OauthObject
    // **********************************************************************

    public String consumerKey = null;
    /**
     * Stored after trimming; the pull methods take their signing key as a separate argument and do
     * not read this field.
     */
    public String consumerSecret = null;
    /**
     * All three holders stay null when the constructor rejects its arguments.
     */
    public Request request = null;
    public Authorize authorize = null;
    public Access access = null;

    /**
     * At most one connection is tracked; starting either pull detaches and cancels the previous
     * one before creating a new one.
     */
    private AsyncConnection mConnection = null;
    private OauthObjectListener mOauthObjectListener = null;
    /**
     * The URI objects of the two outgoing requests are saved so callbacks can tell the flows
     * apart; they are compared by reference, so only the same URI instance matches.
     */
    private URI mRequestTokenAndSecretUri = null;
    private URI mAccessTokenAndSecretUri = null;

    /**
     * Written by onAsyncConnectionResult and read by onAsyncConnectionComplete: the flag says a
     * result is ready to report, and a null error means success.
     */
    private Boolean mDispatchFromOnAsyncConnectionComplete = false;
    private Throwable mOnAsyncConnectionCompleteError = null;

    /**
     * An empty key or secret makes the constructor log and return early, leaving both credentials
     * and all three holders null; callers must pass non-empty values before using any instance
     * method.
     */
    public OauthObject(String consumerKey, String consumerSecret) {

        if (TextUtils.isEmpty(consumerKey)) {
            Util.logE("OAuthObject constructor :: [consumerKey] can't be empty or null");
            return;
        }
        consumerKey = consumerKey.trim();

        if (TextUtils.isEmpty(consumerSecret)) {
            Util.logE("OAuthObject constructor :: [consumerSecret] can't be empty or null");
            return;
        }
        consumerSecret = consumerSecret.trim();

        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.request = new Request();
        this.authorize = new Authorize();
        this.access = new Access();
    }

    /**
     * Sets the single listener. With null, validation failures and server results are not reported
     * to anyone.
     */
    public void oAuthObjectListener(OauthObjectListener listener) {

        this.mOauthObjectListener = listener;
    }

    /**
     * Replaces the holders with fresh empty ones but leaves any running connection untouched, so
     * its reply can still fill the new holders.
     */
    public void clear() {

        this.request = new Request();
        this.authorize = new Authorize();
        this.access = new Access();
    }

    /**
     * Clears all three holders, then detaches this object from a live connection before cancelling
     * it, so the cancelled connection no longer reports here.
     */
    public void destroy() {

        this.request.destroy();
        this.authorize.destroy();
        this.access.destroy();

        if ((mConnection != null) && (!mConnection.isCancelled())) {
            mConnection.asyncConnectionListener(null);
            mConnection.cancel(true);
        }
    }

    // Pulls the OAuth request tokens and secret from server.
    //
    // Params: httpMethod, requestUrl, extaRequestParameters, oauthCallback, requestSigningMethod, requestVersion and signingKey.
    //
    // NOTE: [extaRequestParameters] can be null or "".
    public void pullRequestTokenAndSecret(String httpMethod,
                                          String requestUrl,
                                          String extaRequestParameters,
                                          String oauthCallback,
                                          String signingMethod,
                                          String version,
                                          String signingKey) {

        // Each failed check clears the request holder, reports a Throwable to the listener at once
        // and returns before any network work.
        if (TextUtils.isEmpty(httpMethod)) {
            request.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onRequestTokenAndSecretResult(this, new Throwable("OAuthObject.pullRequestTokenAndSecret() :: [httpMethod] can't be null or empty"));
            }
            return;
        }
        httpMethod = httpMethod.trim();
        if ((!TextUtils.equals(httpMethod, HTTP_METHOD_GET)) && (!TextUtils.equals(httpMethod, HTTP_METHOD_POST))) {
            request.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onRequestTokenAndSecretResult(this, new Throwable("OauthObject.pullRequestTokenAndSecret() :: [httpMethod] can be only one of OAUTH_TYPE_ values"));
            }
            return;
        }

        if (TextUtils.isEmpty(requestUrl)) {
            request.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onRequestTokenAndSecretResult(this, new Throwable("OAuthObject.pullRequestTokenAndSecret() :: [url] can't be null or empty"));
            }
            return;
        }
        requestUrl = requestUrl.trim();

        // Extra parameters and the callback are optional and are only trimmed when present.
        if (!TextUtils.isEmpty(extaRequestParameters)) {
            extaRequestParameters = extaRequestParameters.trim();
        }
        if (!TextUtils.isEmpty(oauthCallback)) {
            oauthCallback = oauthCallback.trim();
        }

        if (TextUtils.isEmpty(signingMethod)) {
            request.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onRequestTokenAndSecretResult(this, new Throwable("OAuthObject.pullRequestTokenAndSecret() :: [signingMethod] can't be null or empty"));
            }
            return;
        }
        signingMethod = signingMethod.trim();

        if (TextUtils.isEmpty(version)) {
            request.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onRequestTokenAndSecretResult(this, new Throwable("OAuthObject.pullRequestTokenAndSecret() :: [version] can't be null or empty"));
            }
            return;
        }
        version = version.trim();

        if (TextUtils.isEmpty(signingKey)) {
            request.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onRequestTokenAndSecretResult(this, new Throwable("OAuthObject.pullRequestTokenAndSecret() :: [signingKey] can't be null or empty"));
            }
            return;
        }
        signingKey = signingKey.trim();

        // The old holder is cleared and then replaced by a new one that receives all the validated
        // values.
        if (request != null) {
            request.destroy();
        }
        this.request = new Request();
        this.request.httpMethod = httpMethod;
        this.request.url = requestUrl;
        this.request.extraParams = extaRequestParameters;
        this.request.callback = oauthCallback;
        this.request.signingMethod = signingMethod;
        this.request.version = version;
        // The timestamp comes from the device clock, and the nonce is computed from that
        // timestamp.
        this.request.timestamp = OauthObject.createTimestamp(null);
        this.request.nonce = OauthObject.createNonce(this.request.timestamp);
        this.request.signingKey = signingKey;
        String encodedCallback = (!TextUtils.isEmpty(this.request.callback)) ? URLEncoder.encode(this.request.callback) : null;
        // No token or verifier exists yet in this step, so both are passed as null. If consumerKey
        // is null, the base string and the signature both come back null.
        this.request.baseString = OauthObject.createBaseString(this.consumerKey,
                                                               this.request.httpMethod,
                                                               this.request.url,
                                                               this.request.extraParams,
                                                               encodedCallback,
                                                               null, null,
                                                               this.request.timestamp,
                                                               this.request.nonce,
                                                               this.request.signingMethod,
                                                               this.request.version);
        this.request.signature = OauthObject.createSignature(this.request.signingKey, this.request.baseString);

        // the signature value is URL-encoded here
        this.request.httpQueryString = OauthObject.createHttpQueryString(this.consumerKey,
                                                                         this.request.extraParams, encodedCallback, null, null,
                                                                         this.request.timestamp,
                                                                         this.request.nonce,
                                                                         URLEncoder.encode(this.request.signature),
                                                                         this.request.signingMethod,
                                                                         this.request.version);
        // The header receives the same URL-encoded signature, so its '=' and '+' characters become
        // %3D and %2B and survive the '=' replacement in createHttpHeader.
        this.request.httpHeader = OauthObject.createHttpHeader(this.consumerKey,
                                                               this.request.extraParams, encodedCallback, null, null,
                                                               this.request.timestamp,
                                                               this.request.nonce,
                                                               URLEncoder.encode(this.request.signature),
                                                               this.request.signingMethod,
                                                               this.request.version);

        // The previous connection is detached before it is cancelled, so its late results cannot
        // overwrite this new request.
        if ((mConnection != null) && (!mConnection.isCancelled())) {
            mConnection.asyncConnectionListener(null);
            mConnection.cancel(true);
        }
        // The listener is attached before the request is added and run, so no callback of this
        // connection is missed.
        mConnection = new AsyncConnection();
        mConnection.asyncConnectionListener(this);
        if (TextUtils.equals(this.request.httpMethod, HTTP_METHOD_GET)) {
            // GET carries all OAuth parameters in the URL query, while POST sends them only in the
            // Authorization header.
            mConnection.addRequest(HttpGet.class, this.request.url + "?" + this.request.httpQueryString);
        }
        else {
            Header[] headers = new Header[] {
                    new BasicHeader("Authorization", this.request.httpHeader)
            };
            mConnection.addRequest(HttpPost.class, this.request.url, headers);
        }
        mConnection.execute();

        // The URI of the first and only request is saved here so the callbacks can recognize this
        // flow's reply.
        mRequestTokenAndSecretUri = mConnection.requests.get(0).getURI();
    }

    // Sets the token and verifier for later use to pull access token and secret.
    //
    // Params: requestUrl, oauthToken and oauthVerifier
    public void setAuthorizeTokenAndVerifier(String requestUrl, String oauthToken, String oauthVerifier) {

        // Invalid arguments are only logged and clear the authorize holder; the listener is not
        // called.
        if (TextUtils.isEmpty(requestUrl)) {
            Util.logE("OAuthObject.setAuthorizeTokenAndVerifier() :: [url] can't be empty or null");
            this.authorize.destroy();
            return;
        }
        requestUrl = requestUrl.trim();

        if (TextUtils.isEmpty(oauthToken)) {
            Util.logE("OAuthObject.setAuthorizeTokenAndVerifier() :: [token] can't be empty or null");
            this.authorize.destroy();
            return;
        }
        oauthToken = oauthToken.trim();

        if (TextUtils.isEmpty(oauthVerifier)) {
            Util.logE("OAuthObject.setAuthorizeTokenAndVerifier() :: [verifier] can't be empty or null");
            this.authorize.destroy();
            return;
        }
        oauthVerifier = oauthVerifier.trim();

        // Must run before pullAccessTokenAndSecret, which reads token and verifier from here.
        // Without this call both are null and are left out of the signed parameters.
        this.authorize.url = requestUrl;
        this.authorize.token = oauthToken;
        this.authorize.verifier = oauthVerifier;
    }

    // Pulls the OAuth access tokens and secret from server.
    //
    // Params: httpMethod, requestUrl, extaRequestParameters, requestSigningMethod, requestVersion and signingKey.
    public void pullAccessTokenAndSecret(String httpMethod,
                                         String requestUrl,
                                         String extaRequestParameters,
                                         String signingMethod,
                                         String version,
                                         String signingKey) {

        // The same validation as the request flow; failures clear the access holder and go to
        // onAccessTokenAndSecretResult.
        if (TextUtils.isEmpty(httpMethod)) {
            this.access.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onAccessTokenAndSecretResult(this, new Throwable("OAuthObject.pullAccessTokenAndSecret() :: [httpMethod] can't be null or empty"));
            }
            return;
        }
        httpMethod = httpMethod.trim();
        if ((!TextUtils.equals(httpMethod, HTTP_METHOD_GET)) && (!TextUtils.equals(httpMethod, HTTP_METHOD_POST))) {
            this.access.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onAccessTokenAndSecretResult(this, new Throwable("OAuthObject.pullAccessTokenAndSecret() :: [httpMethod] can be only one of OAUTH_TYPE_ values"));
            }
            return;
        }

        if (TextUtils.isEmpty(requestUrl)) {
            this.access.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onAccessTokenAndSecretResult(this, new Throwable("OAuthObject.pullAccessTokenAndSecret() :: [url] can't be empty or null"));
            }
            return;
        }
        requestUrl = requestUrl.trim();

        if (!TextUtils.isEmpty(extaRequestParameters)) {
            extaRequestParameters = extaRequestParameters.trim();
        }

        if (TextUtils.isEmpty(signingMethod)) {
            this.access.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onAccessTokenAndSecretResult(this, new Throwable("OAuthObject.pullAccessTokenAndSecret() :: [signingMethod] can't be empty or null"));
            }
            return;
        }
        signingMethod = signingMethod.trim();

        if (TextUtils.isEmpty(version)) {
            this.access.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onAccessTokenAndSecretResult(this, new Throwable("OAuthObject.pullAccessTokenAndSecret() :: [version] can't be empty or null"));
            }
            return;
        }
        version = version.trim();

        if (TextUtils.isEmpty(signingKey)) {
            this.access.destroy();
            if (mOauthObjectListener != null) {
                mOauthObjectListener.onAccessTokenAndSecretResult(this, new Throwable("OAuthObject.pullAccessTokenAndSecret() :: [signingKey] can't be empty or null"));
            }
            return;
        }
        signingKey = signingKey.trim();

        // The old access holder is cleared and replaced before any value is set.
        if (this.access != null) {
            this.access.destroy();
        }
        this.access = new Access();
        this.access.httpMethod = httpMethod;
        this.access.url = requestUrl;
        this.access.extraParams = extaRequestParameters;
        this.access.signingMethod = signingMethod;
        this.access.version = version;
        this.access.timestamp = OauthObject.createTimestamp(null);
        this.access.nonce = OauthObject.createNonce(this.access.timestamp);
        this.access.signingKey = signingKey;
        // The callback is null in this step; the token and verifier come from the authorize
        // holder, unencoded.
        this.access.baseString = OauthObject.createBaseString(this.consumerKey,
                                                              this.access.httpMethod,
                                                              this.access.url,
                                                              this.access.extraParams,
                                                              null,
                                                              this.authorize.token,
                                                              this.authorize.verifier,
                                                              this.access.timestamp,
                                                              this.access.nonce,
                                                              this.access.signingMethod,
                                                              this.access.version);
        this.access.signature = OauthObject.createSignature(this.access.signingKey, this.access.baseString);
        // The query string and header carry the same token, verifier and encoded signature that
        // the base string was signed with.
        this.access.httpQueryString = OauthObject.createHttpQueryString(this.consumerKey,
                                                                        this.access.extraParams,
                                                                        null,
                                                                        this.authorize.token,
                                                                        this.authorize.verifier,
                                                                        this.access.timestamp,
                                                                        this.access.nonce,
                                                                        URLEncoder.encode(this.access.signature),
                                                                        this.access.signingMethod,
                                                                        this.access.version);
        this.access.httpHeader = OauthObject.createHttpHeader(this.consumerKey,
                                                              this.access.extraParams,
                                                              null,
                                                              this.authorize.token,
                                                              this.authorize.verifier,
                                                              this.access.timestamp,
                                                              this.access.nonce,
                                                              URLEncoder.encode(this.access.signature),
                                                              this.access.signingMethod,
                                                              this.access.version);

        // Any running connection, including the request-token one, is detached and cancelled
        // first.
        if ((mConnection != null) && (!mConnection.isCancelled())) {
            mConnection.asyncConnectionListener(null);
            mConnection.cancel(true);
        }
        mConnection = new AsyncConnection();
        if (TextUtils.equals(this.access.httpMethod, HTTP_METHOD_GET)) {
            mConnection.addRequest(HttpGet.class, this.access.url + "?" + this.access.httpQueryString);
        }
        else {
            Header[] headers = new Header[] {
                    new BasicHeader("Authorization", this.access.httpHeader)
            };
            mConnection.addRequest(HttpPost.class, this.access.url, headers);
        }
        // The listener is attached after the request is added but still before execute, so every
        // callback is received.
        mConnection.asyncConnectionListener(this);
        mConnection.execute();

        // Saves the URI identity used by both callbacks to route this reply to the access flow.
        mAccessTokenAndSecretUri = mConnection.requests.get(0).getURI();
    }

    /**
     * Resets the outcome fields first, so a null result or a negative index leaves the flag false
     * and onAsyncConnectionComplete reports nothing.
     */
    @Override
    public void onAsyncConnectionResult(AsyncConnection.Result r) {

        mDispatchFromOnAsyncConnectionComplete = false;
        mOnAsyncConnectionCompleteError = null;

        if ((r == null) || (r.index < 0)) {
            return;
        }

        HttpResponse response;
        String err;

        // Routes by URI identity: the reply belongs to the request-token flow only when its
        // request holds the exact URI instance saved by pullRequestTokenAndSecret.
        if (mConnection.requests.get(r.index).getURI() == mRequestTokenAndSecretUri) {
            // return the request tokens and secrets

            try {
                // check if there is an exception
                if (r.result instanceof Throwable) {
                    // A Throwable result means the connection failed; the holder is cleared and an
                    // error is recorded for dispatch.
                    this.request.destroy();
                    mDispatchFromOnAsyncConnectionComplete = true;
                    mOnAsyncConnectionCompleteError = new Throwable("OauthObject.onAsyncConnectionResult() :: returned [response] is null");
                    return;
                }

                // check status code
                response = (HttpResponse) r.result;
                // The status code is read before the entity so that a non-200 body can still be
                // included in the error message.
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    this.request.destroy();
                    mDispatchFromOnAsyncConnectionComplete = true;
                    mOnAsyncConnectionCompleteError = new Throwable("OauthObject.onAsyncConnectionResult() :: returned [response] is null");
                    return;
                }

                // check return string
                err = XmlUtil.readInputStream(entity.getContent(), "UTF-8");
                // A 200 reply must contain '&', "oauth_token" and "oauth_token_secret"; any other
                // body becomes part of the error text.
                if (statusCode == 200) {
                    if ((!err.contains("&"))
                            || (!err.contains(NAME_OAUTH_TOKEN))
                            || (!err.contains("oauth_token_secret"))) {
                        err = "Wrong returned tokens :: " + err;
                    }
                    else {
                        // Splits the form-encoded body into pairs. For
                        // "oauth_token=abc&oauth_token_secret=xyz&x=1", the token is "abc", the
                        // secret is "xyz" and the third pair is ignored.
                        String[] tokens = err.split("&");
                        if (tokens != null) {
                            String token = NAME_OAUTH_TOKEN + "=";
                            String secret = "oauth_token_secret" + "=";
                            int countTokens = tokens.length;
                            for (int i = 0; i < countTokens; i++) {
                                String value = tokens[i];
                                // "oauth_token=" does not occur inside "oauth_token_secret=x",
                                // because '_' follows the name there, so the secret pair falls
                                // through to the else branch.
                                if (value.contains(token)) {
                                    request.token = value.replace(token, "").trim();
                                }
                                else if (value.contains(secret)) {
                                    request.secret = value.replace(secret, "").trim();
                                }
                            }

                            // Success only when both values are non-empty; the error stays null
                            // and the holder keeps the values.
                            if ((!TextUtils.isEmpty(request.token)) && (!TextUtils.isEmpty(request.secret))) {
                                mDispatchFromOnAsyncConnectionComplete = true;
                                mOnAsyncConnectionCompleteError = null;
                                return;
                            }
                            else {
                                err = "Wrong token names :: " + err;
                            }
                        }
                        else {
                            err = "Wrong returned tokens :: " + err;
                        }
                    }
                }
                else {
                    // A non-200 status keeps the server body in the message passed to the
                    // listener.
                    err = "twitter.com returns an error :: " + err;
                }
            }
            catch (Exception e) {
                // Covers failures such as the cast, the stream read and the parsing, and turns
                // them into the error text.
                err = "EXCEPTION: " + e.toString();
            }
            // Every non-success path of this branch ends here: the holder is cleared and the error
            // is recorded with its reason.
            this.request.destroy();
            mDispatchFromOnAsyncConnectionComplete = true;
            mOnAsyncConnectionCompleteError = new Throwable("OauthObject.onAsyncConnectionResult() :: " + err);
        }
        else if (mConnection.requests.get(r.index).getURI() == mAccessTokenAndSecretUri) {
            // return the access tokens

            try {
                // check if there is an exception
                if (r.result instanceof Throwable) {
                    // Connection failure for the access flow: the access holder is cleared and an
                    // error is recorded.
                    this.access.destroy();
                    mDispatchFromOnAsyncConnectionComplete = true;
                    mOnAsyncConnectionCompleteError = new Throwable("OauthObject.onAsyncConnectionResult() :: returned [response] is null");
                    return;
                }

                // get status code
                response = (HttpResponse) r.result;
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    this.access.destroy();
                    mDispatchFromOnAsyncConnectionComplete = true;
                    mOnAsyncConnectionCompleteError = new Throwable("OauthObject.onAsyncConnectionResult() :: returned [entity] is null");
                    return;
                }

                // check if returned string get the tokens
                err = XmlUtil.readInputStream(entity.getContent(), "UTF-8");
                // Uses the same body checks and parsing as the request flow, but writes into the
                // access holder.
                if (statusCode == 200) {
                    if ((!err.contains("&"))
                            || (!err.contains(NAME_OAUTH_TOKEN))
                            || (!err.contains("oauth_token_secret"))) {
                        err = "Wrong returned tokens :: " + err;
                    }
                    else {
                        String[] tokens = err.split("&");
                        if (tokens != null) {
                            String token = NAME_OAUTH_TOKEN + "=";
                            String secret = "oauth_token_secret" + "=";
                            int countTokens = tokens.length;
                            for (int i = 0; i < countTokens; i++) {
                                String value = tokens[i];
                                if (value.contains(token)) {
                                    access.token = value.replace(token, "").trim();
                                }
                                else if (value.contains(secret)) {
                                    access.secret = value.replace(secret, "").trim();
                                }
                            }

                            // Both access values must be non-empty for a successful dispatch.
                            if ((!TextUtils.isEmpty(access.token)) && (!TextUtils.isEmpty(access.secret))) {
                                mDispatchFromOnAsyncConnectionComplete = true;
                                mOnAsyncConnectionCompleteError = null;
                                return;
                            }
                            else {
                                err = "Wrong token names :: " + err;
                            }
                        }
                        else {
                            err = "Wrong returned tokens :: " + err;
                        }
                    }
                }
                else {
                    err = "twitter.com returns an error :: " + err;
                }
            }
            catch (Exception e) {
                err = "EXCEPTION:" + e.toString();
            }
            // The common failure exit of the access branch; the holder is cleared and the error is
            // recorded for onAsyncConnectionComplete.
            this.access.destroy();
            mDispatchFromOnAsyncConnectionComplete = true;
            mOnAsyncConnectionCompleteError = new Throwable("OauthObject.onAsyncConnectionResult() :: " + err);
        }
    }

    /**
     * Reports the outcome recorded by onAsyncConnectionResult, but only when a listener exists and
     * the flag is set. A reply matching the request-token URI goes to
     * onRequestTokenAndSecretResult, and any other reply goes to onAccessTokenAndSecretResult.
     */
    @Override
    public void onAsyncConnectionComplete(AsyncConnection.Result r) {

        if ((mOauthObjectListener != null) && mDispatchFromOnAsyncConnectionComplete) {
            if (mConnection.requests.get(r.index).getURI() == mRequestTokenAndSecretUri) {
                mOauthObjectListener.onRequestTokenAndSecretResult(this, mOnAsyncConnectionCompleteError);
            }
            else {
                mOauthObjectListener.onAccessTokenAndSecretResult(this, mOnAsyncConnectionCompleteError);
            }
        }
    }
}
