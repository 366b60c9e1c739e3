package com.galtalor.framework.util;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import com.galtalor.obsidian.util.XmlUtil;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @ Description:
 * 		This is the OAuth Helper class. You must prepare a private 
 * 		consumer key and consumer secret to get the tokens and secrets.
 */
public class OauthObject {
	private static final String NAME_OAUTH_CONSUMER_KEY = "oauth_consumer_key";				// consumer key
	private static final String NAME_OAUTH_CALLBACK = "oauth_callback";						// call back url
	private static final String NAME_OAUTH_TOKEN = "oauth_token";									// private token
	private static final String NAME_OAUTH_VERIFIER = "oauth_verifier";						// token verifier
	private static final String NAME_OAUTH_TIMESTAMP = "oauth_timestamp";					// timestamp
	private static final String NAME_OAUTH_NONCE = "oauth_nonce";									// nonce or a random string
	private static final String NAME_OAUTH_SIGNING_METHOD = "oauth_signature_method";				// signing method
	private static final String NAME_OAUTH_SIGNATURE = "oauth_signature";							// signature
	private static final String NAME_OAUTH_VERSION = "oauth_version";								// oauth version
	public static final String HTTP_METHOD_GET = "GET";															// http method string, get
	public static final String HTTP_METHOD_POST = "POST";															// http method string, post
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();											// random source for nonces
	
	/**
	 * @ return :
	 * 		Returns a current timestamp value in seconds.
	 */
	public static long createTimestamp() {
		// Whole seconds since the epoch, as OAuth expects; the milliseconds are truncated, e.g.
		// 1234567890999 ms gives 1234567890.
		return System.currentTimeMillis() / 1000;
	}
	
	/**
	 * @ param timestamp
	 * @ return :
	 * 		Returns a nonce string which can be used to create an OAuth_nonce parameter. It uses timestamp value and a random value to create nonce.
	 */
	public static String createNonce(long timestamp) {
		// The random long keeps two nonces made in the same second apart; the hashed string looks
		// like "1234567890:-42".
		return CryptoUtil.getEncryptedHash("SHA-1", timestamp + ":" + NONCE_RANDOM.nextLong());
	}
	
	/**
	 * @ param consumerKey: 
	 * 		a valid consumer key (public)
	 * @ param httpMethod:
	 * 		a valid http method such as get and post in a string format in uppercase
	 * @ param url:
	 * 		a valid url such as http://twitter.com/..
	 * @ param extraParams:
	 * 		param query string, for example: "parm1=value1&parm2=value2"
	 * @ param callback:
	 * 		a valid callback url which will be encoded (can be null during the second request)
	 * @ param oauthToken:
	 * 		valid tokens for authentication (can be null during the first request)
	 * @ param oauthVerifier:
	 * 		a valid oauth verifier code (can be null during the first and second request)
	 * @ param timestamp:
	 * 		a valid timestamp for creating a base string
	 * @ param nonce:
	 * 		a valid nonce string for creating a base string
	 * @ param signingMethod:
	 * 		a valid signing method such as HMAC-SHA1
	 * @ param version:
	 * 		a valid oauth version string
	 * @ return :
	 * 		Returns a base signing string which is combination of 
	 * 		"http_method" "&" "percent_encoded(url)" "&" "percent_encoded(parameter_string)"
	 */
	public static String createBaseString(String consumerKey, String httpMethod, String url, String extraParams, String callback, String oauthToken, String oauthVerifier, long timestamp, String nonce, String signingMethod, String version) {
		// Every invalid input is logged and gives null rather than an exception, so callers must
		// check for null before signing.
		if(TextUtils.isEmpty(consumerKey)) { Util.logE("OAuthObject.createBaseString() :: [consumerKey] can't be empty or null"); return null; }
		consumerKey = consumerKey.trim();
		
		if(TextUtils.isEmpty(httpMethod)) { Util.logE("OAuthObject.createBaseString() :: [httpMethod] can't be null or empty"); return null; }
		httpMethod = httpMethod.trim();
		// The compare is case-sensitive after trimming, so only "GET" or "POST" pass; "get" is
		// rejected.
		if(!TextUtils.equals(httpMethod, HTTP_METHOD_GET) && !TextUtils.equals(httpMethod, HTTP_METHOD_POST)) { Util.logE("OAuthObject.createBaseString() :: [httpMethod] can be only one of OAUTH_TYPE_ values"); return null; }
		if(TextUtils.isEmpty(url)) { Util.logE("OAuthObject.createBaseString() :: [url] can't be empty or null"); return null; }
		url = url.trim();
		if(!TextUtils.isEmpty(extraParams)) extraParams = extraParams.trim();
		if(!TextUtils.isEmpty(callback)) callback = callback.trim();
		if(!TextUtils.isEmpty(oauthToken)) oauthToken = oauthToken.trim();
		if(!TextUtils.isEmpty(oauthVerifier)) oauthVerifier = oauthVerifier.trim();
		// Rejects the -1 that Request and Access use for an unset timestamp.
		if(timestamp < 1) { Util.logE("OAuthObject.createBaseString() :: [timestamp] can't be null or negative"); return null; }
		if(TextUtils.isEmpty(nonce)) { Util.logE("OAuthObject.createBaseString() :: [nonce] can't be empty or null"); return null; }
		nonce = nonce.trim();
		if(TextUtils.isEmpty(signingMethod)) { Util.logE("OAuthObject.createBaseString() :: [signingMethod] can't be empty or null"); return null; }
		signingMethod = signingMethod.trim();
		if(TextUtils.isEmpty(version)) { Util.logE("OAuthObject.createBaseString() :: [version] can't be empty or null"); return null; }
		version = version.trim();
		
		ArrayList<String> paramList;
		// Extra pairs are split on '&' and kept exactly as given; they are neither decoded nor
		// encoded here.
		if(!TextUtils.isEmpty(extraParams)) {
			// separate extra parameters into an array list
			paramList = new ArrayList<String>(Arrays.asList(extraParams.split("&")));
		} else {
			paramList = new ArrayList<String>();
		}
		
		paramList.add(NAME_OAUTH_CONSUMER_KEY + "=" + consumerKey);
		paramList.add(NAME_OAUTH_TIMESTAMP + "=" + timestamp);
		paramList.add(NAME_OAUTH_NONCE + "=" + nonce);
		paramList.add(NAME_OAUTH_SIGNING_METHOD + "=" + signingMethod);
		paramList.add(NAME_OAUTH_VERSION + "=" + version);
		if(!TextUtils.isEmpty(callback)) {
			// add callback url
			paramList.add(NAME_OAUTH_CALLBACK + "=" + callback);
		}
		if(!TextUtils.isEmpty(oauthToken)) {
			// add a token
			paramList.add(NAME_OAUTH_TOKEN + "=" + oauthToken);
		}
		if(!TextUtils.isEmpty(oauthVerifier)) {
			// add an oauth verifier token
			paramList.add(NAME_OAUTH_VERIFIER + "=" + oauthVerifier);
		}
		
		// sort alphabetically
		Collections.sort(paramList);
		
		// build a single string
		int l = paramList.size();
		// The list was sorted as whole "name=value" strings, so pairs order by name and equal
		// names by value, e.g. b=0, a=2, a=1 join as a=1&a=2&b=0.
		String paramListStr = "";
		for(int i=0; i<l; i++) {
			paramListStr = paramListStr + paramList.get(i);
			
			// attach &
			if(i<l-1) paramListStr = paramListStr + "&";
		}
				
		// create a base string
		try {
			// percent encode the url and parameter list string
			url = URLEncoder.encode(url, "UTF-8");
			// The joined string is encoded as one value, so its '=' and '&' become %3D and %26,
			// e.g. "a=1&b=2" becomes "a%3D1%26b%3D2".
			paramListStr = URLEncoder.encode(paramListStr, "UTF-8");
			// The method needs no encoding since only GET or POST get here, e.g.
			// "POST&http%3A%2F%2Fexample.com%2Fr&a%3D1%26b%3D2".
			return httpMethod + "&" + url + "&" + paramListStr;
		} catch(Exception e) { Util.logE("OAuthObject.createBaseString() :: EXCEPTION:" + e.toString()); }
		// Reached only when encoding threw.
		return null;
	}
	
	/**
	 * @ param signingKey:
	 * 		a valid signing key 
	 * @ param baseString:
	 * 		a valid base string
	 * @ return:
	 * 		Returns a signature string.
	 */
	public static String createSignature(String signingKey, String baseString) {
		// Null on empty key or base string, matching createBaseString, so a failed base string
		// gives a null signature.
		if(TextUtils.isEmpty(signingKey)) { Util.logE("OAuthObject.createSignature() :: [signingKey] can't be empty or null"); return null; }
		signingKey = signingKey.trim();
		if(TextUtils.isEmpty(baseString)) { Util.logE("OAuthObject.createSignature() :: [baseString] can't be empty or null"); return null; }
		baseString = baseString.trim();
		
		// getBytes() uses the platform default charset for both key and base string.
		try {
			// initialize secret key
			SecretKeySpec secretKey = new SecretKeySpec(signingKey.getBytes(), "HmacSHA1");
			
			// initialize mac
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(secretKey);
			
			// process mac
			byte[] rawSignature = mac.doFinal(baseString.getBytes());			
						
			//  encode to base64
			String signature = CryptoUtil.encodeBase64(rawSignature, true).replaceAll("\\r\\n", "");
			
			// Raw base64 may hold '+', '/' and '=', so callers URL-encode it before it goes into a
			// query or header.
			return signature;
		} catch(Exception e) { Util.logE("OAuthObject.createSignature() :: EXCEPTION:" + e.toString()); }
		return null;
	}
	
	/**
	 * 
	 * @ param consumerKey:
	 * 		a valid consumer key (public)
	 * @ param extraParams:
	 * 		a valid parameter string parm1=value1&parm2=value2
	 * @ param callback:
	 * 		a valid callback url which will be encoded (can be null during the second request)
	 * @ param oauthToken:
	 * 		valid tokens for authentication (can be null during the first request)
	 * @ param oauthVerifier:
	 * 		a valid oauth verifier code (can be null during the first and second request)
	 * @ param timestamp:
	 * 		a valid timestamp for creating a base string
	 * @ param nonce:
	 * 		a valid nonce string for creating a base string
	 * @ param signature:
	 * 		a valid signature string for creating a base string
	 * @ param signingMethod:
	 * 		a valid signing method such as HMAC-SHA1
	 * @ param version:
	 * 		a valid oauth version string

	 */
	public static String createHttpHeader(String consumerKey, String extraParams, String callback, String oauthToken, String oauthVerifier, long timestamp, String nonce, String signature, String signingMethod, String version) {
		// create a query string to start with
		String headerString = createHttpQueryString(consumerKey, extraParams, callback, oauthToken, oauthVerifier, timestamp, nonce, signature, signingMethod, version);
		                              
		// create http header string (e.g. OAuth oauth_consumer_key="123", oauth_nonce="1")
		headerString = "OAuth " + headerString.replaceAll("&", "\", ").replaceAll("=", "=\"") + "\"";
		
		// Every '&' becomes '", ' and every '=' becomes '="', e.g. "a=1&b=2" becomes OAuth a="1",
		// b="2". An '=' inside a value would get a stray quote, which is why callers pass the
		// signature URL-encoded, its padding as %3D.
		return headerString;
	}
	
	/**
	 * 
	 * @ param consumerKey:
	 * 		a valid consumer key (public)
	 * @ param extraParams:
	 * 		a valid parameter string name1=value1&name2=value2
	 * @ param callback:
	 * 		a valid callback url which will be encoded (can be null during the second request)
	 * @ param oauthToken:
	 * 		valid tokens for authentication (can be null during the first request)
	 * @ param oauthVerifier:
	 * 		a valid oauth verifier code (can be null during the first and second request)
	 * @ param timestamp:
	 * 		a valid timestamp for creating a base string
	 * @ param nonce:
	 * 		a valid nonce string for creating a base string
	 * @ param signature:
	 * 		a valid signature string
	 * @ param signingMethod:
	 * 		a valid signing method such as HMAC-SHA1
	 * @ param version:
	 * 		a valid oauth version string
	 */	
	public static String createHttpQueryString(String consumerKey, String extraParams, String callback, String oauthToken, String oauthVerifier, long timestamp, String nonce, String signature, String signingMethod, String version) {
		// No checks, sorting or encoding here: values go in as given, and empty or null optional
		// values are left out.
		ArrayList<String> paramList;
		if(!TextUtils.isEmpty(extraParams)) {
			// separate extra parameters into an array list
			paramList = new ArrayList<String>(Arrays.asList(extraParams.split("&")));
		} else {
			paramList = new ArrayList<String>();
		}
		
		// start with an empty query string
		String queryString = "";
		// Fixed order after any extra pairs: key, callback, token, verifier, timestamp, nonce,
		// signature, method, version.
		if(!TextUtils.isEmpty(consumerKey)) paramList.add(NAME_OAUTH_CONSUMER_KEY + "=" + consumerKey);
		if(!TextUtils.isEmpty(callback)) paramList.add(NAME_OAUTH_CALLBACK + "=" + callback);
		if(!TextUtils.isEmpty(oauthToken)) paramList.add(NAME_OAUTH_TOKEN + "=" + oauthToken);
		if(!TextUtils.isEmpty(oauthVerifier)) paramList.add(NAME_OAUTH_VERIFIER + "=" + oauthVerifier);
		// Always added, even when the timestamp is -1, so the result is never empty.
		paramList.add(NAME_OAUTH_TIMESTAMP + "=" + timestamp);
		if(!TextUtils.isEmpty(nonce)) paramList.add(NAME_OAUTH_NONCE + "=" + nonce);
		if(!TextUtils.isEmpty(signature)) paramList.add(NAME_OAUTH_SIGNATURE + "=" + signature);
		if(!TextUtils.isEmpty(signingMethod)) paramList.add(NAME_OAUTH_SIGNING_METHOD + "=" + signingMethod);
		if(!TextUtils.isEmpty(version)) paramList.add(NAME_OAUTH_VERSION + "=" + version);
		
		// build a single string
		int l = paramList.size();
		for(int i=0; i<l; i++) {
			queryString = queryString + paramList.get(i);
				
			// attach &
			if(i<l-1) queryString = queryString + "&";
		}
		return queryString;
	}
	
	// ----------------------------------------------------------------------------
	// ----------------------------------------------------------------------------
	public String consumerKey;	
	public String consumerSecret;
	public Request request = null;
	public Authorize authorize;
	public Access access;
		
	// class constructor
	public OauthObject(String consumerKey, String consumerSecret) {
		// On an empty key or secret the constructor returns early, and every field, including
		// request, authorize and access, stays null.
		if(TextUtils.isEmpty(consumerKey)) { Util.logE("OAuthObject constructor :: [consumerKey] can't be empty or null");  return; }
		consumerKey = consumerKey.trim();
		if(TextUtils.isEmpty(consumerSecret)) { Util.logE("OAuthObject constructor :: [consumerSecret] can't be empty or null");  return; }
		consumerSecret = consumerSecret.trim();
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		
		request = new Request();
		authorize = new Authorize();
		access = new Access();
	}

	/**
	 * @desc Clears all the object variable.
	 */
	public void clear() {
		// Fresh holders replace the old ones; the old holders' values are not wiped.
		request = new Request();
		authorize = new Authorize();
		access = new Access();
	}
	
	/**
	 * @desc Clean up this OAuth object.
	 */
	public void destroy() {
		// Wipes values but keeps the holder objects, so later pulls can reuse them.
		request.destroy();
		authorize.destroy();
		access.destroy();
	}
	
	/**
	 *@ param httpMethod:
	 *		a valid http method string
	 *@ param url:
	 *		a valid url
	 *@ param extraParams:
	 *		a valid parameter string
	 *@ param callback:
	 *		a valid string for call back url
	 *@ param signingMethod:
	 *		a valid signing method
	 *@ param version:
	 *		a valid oauth version string
	 *@ param signingKey:
	 *		a valid signing key
	 * @ return:
	 * 		If this method is succeeded to pull request token and secret, then it returns null, otherwise an error string returns.
	 */
	public String pullRequestTokenAndSecret(String httpMethod, String url, String extraParams, String callback, String signingMethod, String version, String signingKey) {
		// Gets a request token and secret. Returns null on success, with the results in
		// request.token and request.secret, or an error message; every failure path wipes request
		// first.
		String responseMsg;
		
		// check the http method		
		if(TextUtils.isEmpty(httpMethod)) { Util.logE("OAuthObject.pullRequestTokenAndSecret()[httpMethod] can't be null or empty"); request.destroy(); return "[httpMethod] can't be null or empty"; }
		httpMethod = httpMethod.trim();
		if(!TextUtils.equals(httpMethod, HTTP_METHOD_GET) && !TextUtils.equals(httpMethod, HTTP_METHOD_POST)) { Util.logE("OAuthObject.pullRequestTokenAndSecret() :: [httpMethod] can be only one of OAUTH_TYPE_ values"); request.destroy(); return "[httpMethod] can be only one of OAUTH_TYPE_ values"; }
		
		// check the url
		if(TextUtils.isEmpty(url)) { Util.logE("OAuthObject.pullRequestTokenAndSecret()[url] can't be empty or null"); request.destroy(); return "[url] can't be null or empty"; }
		url = url.trim();
		if(!TextUtils.isEmpty(extraParams)) extraParams = extraParams.trim();
		
		// check call back
		if(!TextUtils.isEmpty(callback)) callback = callback.trim();
		
		// check the signing method
		if(TextUtils.isEmpty(signingMethod)) { Util.logE("OAuthObject.pullRequestTokenAndSecret()[signingMethod] can't be empty or null"); request.destroy(); return "[signingMethod] can't be null or empty"; }
		signingMethod = signingMethod.trim();
		
		// check the oauth version
		if(TextUtils.isEmpty(version)) { Util.logE("OAuthObject.pullRequestTokenAndSecret()[version] can't be empty or null"); request.destroy(); return "[version] can't be null or empty"; }
		version = version.trim();
		
		// check the signing key
		if(TextUtils.isEmpty(signingKey)) { Util.logE("OAuthObject.pullRequestTokenAndSecret()[signingKey] can't be empty or null"); request.destroy(); return "[signingKey] can't be null or empty"; }
		signingKey = signingKey.trim();

		// clean up first if already exists
		if(request != null) request.destroy();
		
		// clean up the request savings and prepare for another process
		request = new Request();

		// get parameters 		
		request.httpMethod = httpMethod;
		request.url = url;
		request.extraParams = extraParams;
		request.callback = callback;
		request.signingMethod = signingMethod;
		request.version = version;
				
		// prepare a signing key		
		request.timestamp = createTimestamp();
		// The nonce is built from the same timestamp that is signed and sent.
		request.nonce = createNonce(request.timestamp);
		request.signingKey = signingKey;
		
		// prepare a base string
		if(!TextUtils.isEmpty(request.callback)) 
			callback = URLEncoder.encode(request.callback);
		else
			callback = null;
		request.baseString = createBaseString(consumerKey, request.httpMethod, request.url, request.extraParams, callback, null, null, request.timestamp, request.nonce, request.signingMethod, request.version);
		
		// prepare a signature string	
		request.signature = createSignature(request.signingKey, request.baseString);
		
		// get the first quest query string		
		request.httpQueryString = createHttpQueryString(consumerKey, request.extraParams, callback, null, null, request.timestamp, request.nonce, URLEncoder.encode(request.signature), request.signingMethod, request.version);
		
		// get the first quest header
		request.httpHeader = createHttpHeader(consumerKey, request.extraParams, callback, null, null, request.timestamp, request.nonce, URLEncoder.encode(request.signature), request.signingMethod, request.version);
				
		// create a header (we pass the header to the request to send auth tokens)
		DefaultHttpClient httpClient = null;
		try {
			// GET carries the OAuth parameters in the query string; POST carries them only in the
			// Authorization header and sends no body.
			HttpUriRequest httpReq;
			
			// initialize a http request
			
			if(TextUtils.equals(request.httpMethod, HTTP_METHOD_GET)) {
				// create url with a query string
				httpReq = new HttpGet(request.url + "?" + request.httpQueryString);
			} else { // try to pull token and secret using post method
				// create url
				httpReq = new HttpPost(request.url);
				// create authentication header
				httpReq.setHeader("Authorization", request.httpHeader);
			}

			// send request
			httpClient = new DefaultHttpClient();
			// This call blocks on the network, so the method must run off Android's main thread.
			HttpResponse httpRes = httpClient.execute(httpReq);
			if(httpRes == null) { Util.logE("OAuthObject.pullRequestTokenAndSecret()[response] is null");  request.destroy(); return "returned [response] is null"; }
			
			// handle the response		
			int statusCode = httpRes.getStatusLine().getStatusCode();		
			HttpEntity resEntity = httpRes.getEntity();	
			
			if(resEntity == null) { Util.logE("OAuthObject.pullRequestTokenAndSecret()[entity] is null"); request.destroy(); return "returned [entity] is null"; }	
			
			// The body is read before the status is checked so an error body can be returned as
			// the message.
			responseMsg = XmlUtil.readInputStream(resEntity.getContent(), "UTF-8");
			
			// check the response feed
			if(statusCode == 200) {
				// Expects a form-encoded body such as oauth_token=x&oauth_token_secret=y; the
				// check is by substring only.
				if(responseMsg.contains("&") && responseMsg.contains("oauth_token") && responseMsg.contains("oauth_token_secret")) {
					// PARSING RESPOSNE
					String tokens[] = responseMsg.split("&");
					
					if(tokens != null) {
						for(String token : tokens) {
							// "oauth_token_secret=" does not contain "oauth_token=", so one pair
							// can't match both branches; other pairs are ignored, and values are
							// not URL-decoded.
							if(token.contains("oauth_token=")) {
								request.token = token.replace("oauth_token=", "").trim();
							} else if(token.contains("oauth_token_secret=")) {
								request.secret = token.replace("oauth_token_secret=", "").trim();
							}
						}
					} else { responseMsg = "Wrong returned tokens :: " + responseMsg;  Util.logE("OAuthObject.pullRequestTokenAndSecret()" + responseMsg); request.destroy(); return responseMsg; }
				} else { responseMsg = "Wrong returned tokens :: " + responseMsg;  Util.logE("OAuthObject.pullRequestTokenAndSecret()" + responseMsg); request.destroy(); return responseMsg; }
			} else { responseMsg = "twitter.com returns an error :: " + responseMsg;  Util.logE("OAuthObject.pullRequestTokenAndSecret()" + responseMsg); request.destroy(); return responseMsg; }
		} catch(Exception e) {
			// send back errors
			responseMsg = "EXCEPTION: " + e.toString();
			Util.logE("OAuthObject.pullRequestTokenAndSecret()" + responseMsg);

			request.destroy();
			return responseMsg;
		} finally { if(httpClient != null) httpClient.getConnectionManager().shutdown(); }

		// Success needs both values; a body that held only the names, e.g.
		// "oauth_token&oauth_token_secret", ends here.
		if(TextUtils.isEmpty(request.token) || TextUtils.isEmpty(request.secret)) { responseMsg = "Wrong token names :: " + responseMsg;  Util.logE("OAuthObject.pullRequestTokenAndSecret()" + responseMsg); request.destroy(); return responseMsg; }
		
		// Null means success.
		return null;
	}
	
	/**
	 * @ param twitterWebUrl:
	 * 		a valid url to redirect for user authentication
	 * @ param oauthToken:
	 * 		a valid oauth request token
	 * @ param oauthVerifier:
	 * 		a valid oauth verifier token
	 */
	public void setAuthorizeTokenAndVerifier(String twitterWebUrl, String oauthToken, String oauthVerifier) {
		// check web url
		if(TextUtils.isEmpty(twitterWebUrl)) { Util.logE("OAuthObject.setAuthorizeTokenAndVerifier() :: [url] can't be empty or null"); authorize.destroy();  return; }
		// Any empty argument wipes authorize and returns with no error value, leaving no token or
		// verifier for the access step.
		twitterWebUrl = twitterWebUrl.trim();
		
		// check an oauth token
		if(TextUtils.isEmpty(oauthToken)) { Util.logE("OAuthObject.setAuthorizeTokenAndVerifier() :: [token] can't be empty or null"); authorize.destroy();  return; }
		oauthToken = oauthToken.trim();
		
		// check an oauth verifier
		if(TextUtils.isEmpty(oauthVerifier)) { Util.logE("OAuthObject.setAuthorizeTokenAndVerifier() :: [verifier] can't be empty or null"); authorize.destroy();  return; }
		oauthVerifier = oauthVerifier.trim();
		
		// The access step signs and sends these token and verifier values.
		authorize.url = twitterWebUrl;
		authorize.token = oauthToken;
		authorize.verifier = oauthVerifier;
	}
	
	/**
	 * Gets an access token and secret using authorize.token and authorize.verifier, so
	 * setAuthorizeTokenAndVerifier must run first. Returns null on success, with the results in
	 * access.token and access.secret, or an error message; every failure wipes access. No callback
	 * is sent at this step.
	 */
	public String pullAccessTokenAndSecret(String httpMethod, String url, String extraParams, String signingMethod, String version, String signingKey) {
		String responseMsg;
		
		// check the http request type
		if(TextUtils.isEmpty(httpMethod)) { Util.logE("OAuthObject.pullAccessTokenAndSecret() :: [httpMethod] can't be null or empty"); access.destroy(); return "[httpMethod] can't be null or empty"; }
		httpMethod = httpMethod.trim();
		if(!TextUtils.equals(httpMethod, HTTP_METHOD_GET) && !TextUtils.equals(httpMethod, HTTP_METHOD_POST)) { Util.logE("OAuthObject.pullAccessTokenAndSecret() :: [httpMethod] can be only one of OAUTH_TYPE_ values"); access.destroy(); return "[httpMethod] can be only one of OAUTH_TYPE_ values"; }
		
		// check url
		if(TextUtils.isEmpty(url))  { Util.logE("OAuthObject.pullAccessTokenAndSecret() :: [url] can't be empty or null"); access.destroy(); return "[url] can't be empty or null"; }
		url = url.trim();
		if(!TextUtils.isEmpty(extraParams)) extraParams = extraParams.trim();
		
		// check a signing method
		if(TextUtils.isEmpty(signingMethod))  { Util.logE("OAuthObject.pullAccessTokenAndSecret() :: [signingMethod] can't be empty or null"); access.destroy(); return "[signingMethod] can't be empty or null"; }
		signingMethod = signingMethod.trim();
		
		// check an oauth version
		if(TextUtils.isEmpty(version))  { Util.logE("OAuthObject.pullAccessTokenAndSecret() :: [version] can't be empty or null"); access.destroy(); return "[version] can't be empty or null"; }
		version = version.trim();
		
		// check a signing key
		if(TextUtils.isEmpty(signingKey))  { Util.logE("OAuthObject.pullAccessTokenAndSecret() :: [signingKey] can't be empty or null"); access.destroy(); return "[signingKey] can't be empty or null"; }
		signingKey = signingKey.trim();
		
		// clean up first if already exists
		if(access != null) access.destroy();
		
		// clean up the access savings and prepare for another process
		access = new Access();
		
		// get parameters 		
		access.httpMethod = httpMethod;
		access.url = url;
		access.extraParams = extraParams;
		access.signingMethod = signingMethod;
		access.version = version;
						
		// prepare a signing key		
		access.timestamp = createTimestamp();
		// The nonce comes from the same timestamp that is signed and sent.
		access.nonce = createNonce(access.timestamp);
		access.signingKey = signingKey;
				
		// prepare a base string		
		access.baseString = createBaseString(consumerKey, access.httpMethod, access.url, access.extraParams, null, authorize.token, authorize.verifier, access.timestamp, access.nonce, access.signingMethod, access.version);
				
		// prepare a signature string	
		access.signature = createSignature(access.signingKey, access.baseString);
				
		// get the query string			
		access.httpQueryString = createHttpQueryString(consumerKey, access.extraParams, null, authorize.token, authorize.verifier, access.timestamp, access.nonce, URLEncoder.encode(access.signature), access.signingMethod, access.version);
		
		// get the header		
		access.httpHeader = createHttpHeader(consumerKey, access.extraParams, null, authorize.token, authorize.verifier, access.timestamp, access.nonce, URLEncoder.encode(access.signature), access.signingMethod, access.version);

		// create a header (we pass the header to the request to send auth tokens)
		DefaultHttpClient httpClient = null;
		try {
			// As in the request step, GET puts the parameters in the URL and POST puts them in the
			// Authorization header.
			HttpUriRequest httpReq;
			
			// initialize a http request
			
			if(TextUtils.equals(access.httpMethod, HTTP_METHOD_GET)) {
				// create url with a query string
				httpReq = new HttpGet(access.url + "?" + access.httpQueryString);
			} else { // try to pull token and secret using post method
				// create url
				httpReq = new HttpPost(access.url);
				// create authentication header
				httpReq.setHeader("Authorization", access.httpHeader);
			}

			// send request
			httpClient = new DefaultHttpClient();
			// Blocks on the network like the request step.
			HttpResponse httpRes = httpClient.execute(httpReq); 
			if(httpRes == null) { Util.logE("OAuthObject.pullAccessTokenAndSecret() :: [response] is null");  access.destroy(); return "returned [response] is null"; }
			
			// handle the response		
			int statusCode = httpRes.getStatusLine().getStatusCode();
			HttpEntity resEntity = httpRes.getEntity();		
			if(resEntity == null) {  Util.logE("OAuthObject.pullAccessTokenAndSecret() :: returned [entity] is null");  access.destroy(); return "returned [entity] is null";  }
			responseMsg = XmlUtil.readInputStream(resEntity.getContent(), "UTF-8");
			
			// check the response feed
			if(statusCode == 200) {
				if(responseMsg.contains("&") && responseMsg.contains("oauth_token") && responseMsg.contains("oauth_token_secret")) {
					// PARSING RESPOSNE
					String tokens[] = responseMsg.split("&");
					
					if(tokens != null) {
						for(String token : tokens) {
							// Same parsing rule as the request step: only oauth_token and
							// oauth_token_secret are read, not URL-decoded.
							if(token.contains("oauth_token=")) {
								access.token = token.replace("oauth_token=", "").trim();
							} else if(token.contains("oauth_token_secret=")) {
								access.secret = token.replace("oauth_token_secret=", "").trim();
							}
						}
					} else { responseMsg = "Wrong returned tokens :: " + responseMsg;  Util.logE("OAuthObject.pullAccessTokenAndSecret() :: " + responseMsg); access.destroy(); return responseMsg; }
				} else { responseMsg = "Wrong returned tokens :: " + responseMsg;  Util.logE("OAuthObject.pullAccessTokenAndSecret() :: " + responseMsg); access.destroy(); return responseMsg; }
			} else { responseMsg = "twitter.com returns an error :: " + responseMsg;  Util.logE("OAuthObject.pullAccessTokenAndSecret() :: " + responseMsg); access.destroy(); return responseMsg; }
		} catch(Exception e) { responseMsg = "EXCEPTION: " + e.toString();  Util.logE("OAuthObject.pullAccessTokenAndSecret() :: " + responseMsg); access.destroy(); return responseMsg; }
		finally { if(httpClient != null) httpClient.getConnectionManager().shutdown(); }
		
		// Both values must be non-empty, or access is wiped and a message returned.
		if(TextUtils.isEmpty(access.token) || TextUtils.isEmpty(access.secret)) { responseMsg = "Wrong token names :: " + responseMsg;  Util.logE("OAuthObject.pullAccessTokenAndSecret() :: " + responseMsg); access.destroy(); return responseMsg; }
		
		return null;
	}
	
	/**
	 * @desc This class holds OAuth request type parameters.
	 */
	public final class Request {
		/**
		 * A non-static inner class, so each instance keeps a reference to its OauthObject. It
		 * holds the inputs, the derived signing values and the returned token and secret of the
		 * request-token step.
		 */
		public String httpMethod;
		public String url;
		public String extraParams;
		public String callback;
		public String signingMethod;
		public String version;
		public String nonce;
		public long timestamp;
		public String signingKey;
		public String baseString;
		public String signature;
		public String httpHeader;
		public String httpQueryString;
		public String token;
		public String secret;

		// class constructor
		public Request() {
			httpMethod = null;
			url = null;
			extraParams = null;
			callback = null;
			signingMethod = null;
			version = null;
			nonce = null;
			// -1 marks an unset timestamp; createBaseString rejects any value below 1.
			timestamp = -1;
			signingKey = null;
			baseString = null;
			signature = null;
			httpHeader = null;
			httpQueryString = null;
			token = null;
			secret = null;
		}
		
		/**
		 * Resets to the constructor state, token and secret included, so no partial result
		 * survives a failure.
		 */
		public void destroy() {
			httpMethod = null;
			url = null;
			extraParams = null;
			callback = null;
			signingMethod = null;
			version = null;
			nonce = null;
			timestamp = -1;
			signingKey = null;
			baseString = null;
			signature = null;
			httpHeader = null;
			httpQueryString = null;
			token = null;
			secret = null;
		}
	}
	
	/**
	 * @desc This class holds OAuth Authorize type parameters.
	 */
	public final class Authorize {
		/**
		 * Holds the authorization values that the access step signs with.
		 */
		public String url;
		public String token;
		public String verifier;

		// class constructor
		public Authorize() {
			url = null;
			token = null;
			verifier = null;
		}
		
		public void destroy() {
			url = null;
			token = null;
			verifier = null;
		}
	}
	
	/**
	 * @desc This class holds OAuth access type parameters.
	 */
	public final class Access {
		/**
		 * Same layout as Request without a callback; it holds the access-token step's inputs,
		 * signing values and results.
		 */
		public String httpMethod;
		public String url;
		public String extraParams;
		public String signingMethod;
		public String version;
		public String nonce;
		public long timestamp;
		public String signingKey;
		public String baseString;
		public String signature;
		public String httpHeader;
		public String httpQueryString;
		public String token;
		public String secret;

		// class constructor
		public Access() {
			httpMethod = null;
			url = null;
			extraParams = null;
			signingMethod = null;
			version = null;
			nonce = null;
			timestamp = -1;
			signingKey = null;
			baseString = null;
			signature = null;
			httpHeader = null;
			httpQueryString = null;  
			token = null;
			secret = null;
		}
		
		/**
		 * Resets to the constructor state, token and secret included.
		 */
		public void destroy() {
			httpMethod = null;
			url = null;
			extraParams = null;
			signingMethod = null;
			version = null;
			nonce = null;
			timestamp = -1;
			signingKey = null;
			baseString = null;
			signature = null;
			httpHeader = null;
			httpQueryString = null;   
			token = null;
			secret = null;
		}
	}
}
