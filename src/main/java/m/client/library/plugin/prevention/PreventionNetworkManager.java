/*
 * Sends JSON requests to the prevention server held in CommonLibHandler's g_preventionServer and
 * parses its replies. requestTokenToServer and requestHashCodeToServer each do the same steps:
 * they build a "head" with setRequestHeader and a "body", wrap both with setRequestData, and send
 * the text through post. post writes the bytes over HttpURLConnection and passes the reply to
 * readContents. A session id is kept in the library variable store under "JSESSIONID". post sends
 * it as a cookie when one is present, and readContents stores one from Set-Cookie when none is
 * kept yet. Both request methods return null on any failure.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionNetworkManager {
	private static final String TAG = PreventionNetworkManager.class.getSimpleName(); 
	
	private static final String TOKEN_URL = "/getPreventToken";
	private static final String CHECK_URL = "/checkAppVerify";
	
	/**
	 * Both timeouts are in milliseconds, so 180000 is three minutes each for connecting and for
	 * reading.
	 */
	private static final int CONNECTION_TIMEOUT = 180000;
	private static final int READ_TIMEOUT = 180000;

	CommonLibHandler commHandle = CommonLibHandler.getInstance();
	
	/**
	 * A malformed URL is turned into IllegalArgumentException, and any status other than 200 into
	 * IOException. The connection is disconnected in finally whether the call succeeds or throws.
	 */
	public String post(String url, String args) throws IOException {

		URL u;
		try {
			u = new URL(url);
		}
		catch (MalformedURLException e) {
			throw new IllegalArgumentException("[PreventionNetworkManager] INVALID URL:: " + url);
		}

		Log.i(TAG, "[PreventionNetworkManager] Posting '" + args + "' to " + u);

		byte[] data = args.getBytes();

		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The body length is fixed before sending, so the connection streams exactly
			// data.length bytes instead of buffering the whole body first.
			conn.setFixedLengthStreamingMode(data.length);

			conn.setRequestMethod("POST");

			// The stored session id, if any, is sent back as a cookie so the server can link this
			// request to the session from an earlier reply.
			String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
			if(!TextUtils.isEmpty(JSESSIONID)) {
				conn.addRequestProperty("Cookie", "JSESSIONID=" + JSESSIONID);
			}
			
			conn.addRequestProperty("Accept", "application/json");
			conn.addRequestProperty("Content-Type", "application/json; charset=UTF-8");

			OutputStream os = conn.getOutputStream();
			os.write(data);

			os.close();
			// The status is read only after the body is written and the stream closed. Reading it
			// completes the exchange before the reply body is read.
			int statusCode = conn.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("[PreventionNetworkManager] Post failed with error code " + statusCode);
			}
			
			return readContents(conn);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Stores the session id from Set-Cookie, where the reply has one, only when none is kept yet,
	 * then reads the body. Lines are joined without separators. An IOException is logged and
	 * whatever was read so far is returned, possibly empty.
	 */
	private String readContents(HttpURLConnection conn) {

		StringBuffer body = new StringBuffer();

		try {
			
			String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
			String Cookie = conn.getHeaderField("Set-Cookie");
			if (TextUtils.isEmpty(JSESSIONID) && Cookie != null) {
				// For example, "JSESSIONID=abc; Path=/" or "JSESSIONID=abc" gives
				// "JSESSIONID=abc", and "abc" is stored.
				String SESSIONID = Cookie.split(";")[0];
				CommonLibUtil.setVariable("JSESSIONID", SESSIONID.substring(SESSIONID.indexOf("=") + 1, SESSIONID.length()), true); 
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;

			while ((line = reader.readLine()) != null) {
				body.append(line);
			}

			reader.close();

		} catch (IOException e) {

			Log.e(TAG, "[PreventionNetworkManager] " + e.toString());
		}

		return body.toString();
	}
	
	/**
	 * Posts a head with an empty body to the token path and returns body.token from the reply as a
	 * string. An empty reply, a missing "head" or "body" object, a missing token, or any I/O or
	 * HTTP error is logged and gives null.
	 */
	public String requestTokenToServer(Context context) {
		String url = CommonLibHandler.getInstance().g_preventionServer + TOKEN_URL;
		
		String token = null;
		try {
			JSONObject head = setRequestHeader(context);
			JSONObject body = new JSONObject();
			String requestData = setRequestData(head, body);
			
			PreventionNetworkManager httpMngrForPrevention = new PreventionNetworkManager();
			String response = httpMngrForPrevention.post(url, requestData);
			
			if (!TextUtils.isEmpty(response)) {
				JSONObject jsonResponse = new JSONObject(response);
				// The result is thrown away. The call only makes parsing throw JSONException when
				// "head" is absent, which sends control to the catch and returns null.
				jsonResponse.getJSONObject("head");
				JSONObject responseBody = jsonResponse.getJSONObject("body");
				
				token = responseBody.get("token").toString();
				
			} else {
				throw new Exception("response is null!");
			}
			
		} catch (Exception e) {
			Log.d(TAG, "requestToken error: "+e.getLocalizedMessage());
			return null;
		}
		
		
		return token; 
	}
	
	/**
	 * Returns a map with exactly two keys, "resources" and "bundles". Each maps an entry path to a
	 * PreventionData built from hash, name and entry. Every array item must have string name,
	 * entry and hash fields. A missing field, a missing array, an empty reply or a failed post
	 * makes the whole method return null rather than a partial map.
	 */
	public HashMap<String, HashMap<String, PreventionData>> requestHashCodeToServer(Context context, String hashCode, String token) {
        String url = CommonLibHandler.getInstance().g_preventionServer + CHECK_URL;
        HashMap<String, HashMap<String, PreventionData>> hashMap = new HashMap<String, HashMap<String, PreventionData>>();

        try {
        	JSONObject head = setRequestHeader(context);
        	JSONObject body = setRequestBody(context, hashCode, token);
        	String requestData = setRequestData(head, body);

        	PreventionNetworkManager httpMngrForPrevention = new PreventionNetworkManager();
            String response = httpMngrForPrevention.post(url, requestData);

            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonResponse = new JSONObject(response);
                jsonResponse.getJSONObject("head");
                JSONObject responseBody = jsonResponse.getJSONObject("body");

                String name, entry, hash;

                //resource
                HashMap<String, PreventionData> resourceMap = new HashMap<String, PreventionData>();
                JSONArray resources = responseBody.getJSONArray("resources");
                for (int i = 0; i < resources.length(); i++) {
                    name = resources.getJSONObject(i).getString("name");
                    entry = resources.getJSONObject(i).getString("entry");
                    hash = resources.getJSONObject(i).getString("hash");
                    // Items are keyed by entry, so a later item with the same entry replaces an
                    // earlier one.
                    resourceMap.put(entry, new PreventionData(hash, name, entry));
                }
                hashMap.put("resources", resourceMap);
                
                //bundle
                HashMap<String, PreventionData> bundleMap = new HashMap<String, PreventionData>();
                JSONArray bundles = responseBody.getJSONArray("bundles");
                for (int i = 0; i < bundles.length(); i++) {
                    name = bundles.getJSONObject(i).getString("name");
                    entry = bundles.getJSONObject(i).getString("entry");
                    hash = bundles.getJSONObject(i).getString("hash");
                    bundleMap.put(entry, new PreventionData(hash, name, entry));
                }
                hashMap.put("bundles", bundleMap);

            } else {
                throw new Exception("response is null!");
            }

        } catch (Exception e) {
        	Log.d(TAG, "requestHashCodeToServer error: "+e.getLocalizedMessage());
            return null;
        }


        return hashMap;
    }
	
	/**
	 * Fills the head fields from the CommonLibHandler singleton. app_version is the
	 * g_debugVersionForPrevention override when that is non-empty, and otherwise the installed
	 * versionName. Any exception is printed and the header built so far is returned, so fields
	 * after the failing step can be absent.
	 */
	public JSONObject setRequestHeader(Context context) {
		JSONObject header = new JSONObject();
		
		try {
			
            header.put("screen_id", "0");
            header.put("system_name", commHandle.g_strAppSystemName);
            header.put("phone_no", commHandle.g_strPhoneNumber);
            header.put("device_id", commHandle.g_strDeviceID);
            header.put("appid", commHandle.g_strAppID);
             
            if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) {
            	header.put("app_version", commHandle.g_debugVersionForPrevention);
            } else {
                header.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            }

            PLog.i(TAG, "Request Header [" + header.toString() + "]");

	        } catch (JSONException e) {
	            PLog.printTrace(e);
	        } catch (Exception e) {
	        	PLog.printTrace(e);
	        }

	        return header;
	}

    /**
     * A failed package lookup or put is printed, and the partly filled body is returned. Because
     * org.json's put removes the mapping for a null value, a null hashCode or token leaves that
     * key out of the body.
     */
    public JSONObject setRequestBody(Context context, String hashCode, String token) {
        JSONObject body = new JSONObject();

        try {
            // set json object values of the body
            body.put("appID", commHandle.g_strAppID);

            body.put("appVer", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            body.put("osType", "A");
            body.put("hash_key", hashCode);
            body.put("token", token);

            PLog.i(TAG, "// Request body [" + body.toString() + "]");

        } catch (JSONException e) {
            PLog.printTrace(e);
        } catch (Exception e) {
        	PLog.printTrace(e);
        }

        return body;
    }
	
	/**
	 * Produces text of the form {"head":{...},"body":{...}}, which both request methods pass
	 * straight to post.
	 */
	public String setRequestData(JSONObject head, JSONObject body) {
		JSONObject requestData = null;
		
		try {
			requestData = new JSONObject();
			requestData.put("head", head);
			requestData.put("body", body);
			
			PLog.i(TAG, "// Request Data [" + requestData.toString() + "]");
			
        } catch (Exception e) {
        	PLog.printTrace(e);
        }
		
		return requestData.toString();
	}
}
