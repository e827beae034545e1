/*
 * Sends one authenticated HTTP request on a background thread and hands the parsed JSON reply to
 * subclass hooks through Ggx.runOnMainThread. The constructor builds a GET, or a POST with a JSON
 * body, adds version, platform, authorization and optional user-agent headers, and routes through
 * the system HTTP proxy when both proxy properties are set. doInBackground runs the request, keeps
 * the status code in a field, and parses the body only for status 200. onPostExecute uses that
 * status and the parsed object to choose between onSucceeded and onFailure, which subclasses
 * override; both are empty here.
 */
package jp.co.gu3.gacct;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.gu3.Ggx;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class AbstractSender extends AsyncTask<Object, Integer, JSONObject> {
    
    /**
     * Shared by every sender and read only in the constructor, so it must be set before a sender
     * is built; when null the client's own User-Agent is used.
     */
    public static String userAgent = null;
    
    /**
     * Written by doInBackground and read by onPostExecute; it stays 0 when execute throws before
     * any response, so such failures are reported with status 0.
     */
    protected int status = 0;
    AbstractHttpMessage request = null;
    DefaultHttpClient client = null;
    
    /**
     * Builds a GET request, or a POST request with a JSON body when json is given.
     * @param version value of the X-GACCT-Version header
     * @param uri request URI
     * @param apiToken token sent in the Authorization header
     * @param query query parameters appended to the URI, may be null
     * @param json request body, may be null
     */
    public AbstractSender(int version, String uri, String apiToken, ArrayList<BasicNameValuePair> query, JSONObject json ) {

        if(query !=null) {
        
            // Pairs (a,1) and (b,"x y") become "a=1&b=x+y"; an empty list yields an empty string,
            // leaving the uri ending in "?".
            String queryStr = URLEncodedUtils.format(query,"UTF-8");
            
            uri += "?" + queryStr;
            
        }
        
        // Only the presence of a body picks the method: a null json always sends a GET.
        request = (json == null) ? new HttpGet(uri) : new HttpPost(uri); 
    
        if (json != null) {
            try {
                StringEntity stringEntity = new StringEntity(json.toString(), "application/json", "UTF-8");
                // Sends a Content-Length instead of chunked transfer encoding.
                stringEntity.setChunked(false);
                // Replaces the content type given to the constructor so the header also names the
                // charset.
                stringEntity.setContentType( "application/json; charset=utf-8" );
                ((HttpPost)request).setEntity(stringEntity);
            } catch (UnsupportedEncodingException e) {
                // The POST then goes out with no body.
                Log.e("gacct", e.getMessage());
            }
        }

        request.setHeader("X-GACCT-Version", "" + version);
        request.setHeader("X-Device-Platform", "android");
        request.setHeader("Authorization", "gumi " + apiToken);
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }
        
        client = new DefaultHttpClient();
        String portString = System.getProperty("http.proxyPort");
        String hostName = System.getProperty("http.proxyHost");
        if (portString != null && hostName != null) {
            // A non-numeric port makes Integer.valueOf throw NumberFormatException out of the
            // constructor.
            HttpHost host = new HttpHost(hostName, Integer.valueOf(portString));
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
        }
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        JSONObject json = null;
        try {
            // Both request types built above implement HttpUriRequest, so the cast holds.
            HttpResponse response = client.execute((HttpUriRequest)request);
            status = response.getStatusLine().getStatusCode();
            // Any other status leaves json null, which onPostExecute turns into a failure carrying
            // this status.
            if (status == 200) {
                String content = EntityUtils.toString(response.getEntity(), "UTF-8");
                json = new JSONObject(content);
            }
            
        } catch (JSONException e) {
            Log.e("GacctClient", e.getMessage());
        } catch (IOException e) {
            Log.e("GacctClient", e.getMessage());
        } catch (IllegalStateException e) {
            Log.e("GacctClient", e.getMessage());
        } finally {
            // Each sender sends once, so its client's connections are closed here.
            client.getConnectionManager().shutdown();
        }
        return json;
    }

    @Override
    protected void onPostExecute(final JSONObject json) {
        Ggx.runOnMainThread(new Runnable(){
            public void run() {
                if (json != null) {
                    try {
                        // A 200 reply flagged "is_error" is still a failure; if it has no
                        // "reasons" string, getString throws and the catch below reports 500.
                        if (json.has("is_error") && json.getBoolean("is_error")) {
                            onFailure(status, json.getString("reasons"));
                        } else {
                            onSucceeded(json);
                        }
                    } catch (JSONException e) {
                        // Also catches JSONException thrown by an onSucceeded override, always
                        // reported as 500 whatever the real status.
                        onFailure(500, e.getMessage());
                    }
                } else {
                    // For example a 404 gives "404 Unknown Error (Json Not Found)", and a network
                    // failure gives status 0.
                    onFailure(status, status + " Unknown Error (Json Not Found)");
                }
            }
        });
    };
    
    protected void onSucceeded( JSONObject json ) throws JSONException {
    }
    
    protected void onFailure( int status, String errorMessage ) {
        
    }
}
