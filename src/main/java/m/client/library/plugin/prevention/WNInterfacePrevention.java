/*
 * Exposes two JavaScript-callable methods that let a web page request the integrity check and a
 * rooting check. wn2PluginPreventionFraud parses the page's JSON and rejects the request at once
 * if there is no network or no configured prevention server. Otherwise it optionally checks
 * rooting and shows a progress dialog, starts PreventionWNHandler's task on the UI thread, and
 * returns "PROCESSING" immediately. The task's callback later builds a result object and runs the
 * page's named JavaScript function with it through the WebView. wn2PluginPreventionRooting runs
 * only the rooting check and answers directly.
 */
package m.client.library.plugin.prevention;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfacePrevention extends PluginInterface {

    public static final int ACTY_PREVENTION = WNInterfacePrevention.class.hashCode() + 65281;

    public static final String TAG = WNInterfacePrevention.class.getSimpleName();

    String version= "version [ 2.1.0.1 ]";
    String date= "release_date	[ 2015.05.10 ]";
    String name= "name	[ Plug-In Prevention ]";

    private boolean isRooting = false;
    public WNInterfacePrevention(AbstractActivity a, WebView v) {
        super(a, v);
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String data) {

    }

    @Override
    public void onPluginCreate(Activity activity) {
        Logger.w("==================================\n"+name+"\n"+version+"\n"+date);
    }

    /**
     * Expects JSON such as {"rooting":"Y","indicator":"Y","callback":"onCheck"}; a missing
     * "callback" throws, leaving callback null and skipping indicatorMsg, but the request still
     * goes ahead with the values read so far.
     */
    @JavascriptInterface
    public String wn2PluginPreventionFraud(String jsonData) {
        JSONObject jsonResponse= new JSONObject();
        JSONObject jsonParam = null;
        String rooting = "N";
        String indicator = null;
        String callback = null;
        String indicatorMsg = "위변조 체크중입니다.";

        try {
            jsonParam= new JSONObject(jsonData);
            rooting = jsonParam.optString("rooting", rooting);
            indicator= jsonParam.optString("indicator", indicator);
            callback = jsonParam.getString("callback");

            if(jsonParam.has("indicatorMsg"))
                indicatorMsg = jsonParam.getString("indicatorMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both of these checks answer with status FAIL in the return value, also shown as a toast,
        // and start no task, so the page's callback is never called for them.
        PreventionConnectivityManager cm = new PreventionConnectivityManager(this.callerObject);
        if(!cm.isConnected()){
            Toast.makeText(this.callerObject, "Network Error: Not connected.", Toast.LENGTH_SHORT).show();
            try {
                jsonResponse.put("status", "FAIL");
                jsonResponse.put("error", "Network Error.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonResponse.toString();
        }

        if(TextUtils.isEmpty(commHandle.g_preventionServer)){
            Toast.makeText(this.callerObject, "Manifest Settings Error.", Toast.LENGTH_SHORT).show();
            try {
                jsonResponse.put("status", "FAIL");
                jsonResponse.put("error", "Manifest Settings Error.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonResponse.toString();
        }

        if(!TextUtils.isEmpty(commHandle.g_debugHashForPrevention)){
            Toast.makeText(this.callerObject, "앱 위변조 디버깅중입니다.", Toast.LENGTH_SHORT).show();
        }

        // Rooting is checked only when the page passes "Y", on the calling thread before the task
        // starts, and its result is captured for both callbacks.
        boolean bRooting = false;
        if(rooting.equals("Y")) {
            bRooting = PreventionUtil.isRootingCheck();
        }

        if(!TextUtils.isEmpty(indicator) && !indicator.equalsIgnoreCase("undefine") && indicator.equals("Y")) {
            // The page calls in on the bridge thread; the dialog belongs to the UI thread.
            final String message = indicatorMsg;
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(callerObject, null, message, true, false);
                }
            });
        }

        final boolean rootingResult = bRooting;
        final String finishCallback = callback;

        // Both methods deliver the result the same way: with callback "onCheck" the WebView loads
        // "javascript:onCheck({...});", posted to the UI thread because a WebView must be used
        // there. onFail puts the file list under "files" as a JSON string, so the page receives
        // text rather than an array.
        PreventionWNHandler.FraudPreventionInterface callbackInterface = new PreventionWNHandler.FraudPreventionInterface() {
            @Override
            public void onSuccess(String sStatus, boolean bValid) {
                progressClear();
                JSONObject jResponse = new JSONObject();

                try {

                    // The status here is fixed to SUCCESS rather than taken from sStatus.
                    jResponse.put("status", "SUCCESS");
                    jResponse.put("valid", bValid);
                    jResponse.put("rooting", rootingResult);

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:").append(finishCallback).append("(").append(jResponse.toString()).append(");");
                    Log.d(TAG, sbuff.toString());

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFail(String sStatus, String sError, boolean bValid, String sFileList) {
                progressClear();
                JSONObject jResponse = new JSONObject();

                try {

                    jResponse.put("status", sStatus);
                    jResponse.put("error", sError);
                    jResponse.put("valid",  bValid);
                    jResponse.put("files", sFileList);
                    jResponse.put("rooting", rootingResult);

                    final StringBuffer sbuff = new StringBuffer();
                    sbuff.append("javascript:").append(finishCallback).append("(").append(jResponse.toString()).append(");");
                    Log.d(TAG, sbuff.toString());

                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(sbuff.toString());
                        }
                    });
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };

        // The task is started on the UI thread because an AsyncTask must be executed from there.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.i("wn2PluginPreventionFraud");
                PreventionWNHandler.getInstance().startPreventionFraud(callerObject, callbackInterface);
            }
        });
        // This return only acknowledges the request; the outcome reaches the page later through
        // finishCallback.
        try {
            jsonResponse.put("status", "PROCESSING");
        } catch (Exception e) {
            try {
                progressClear();
                jsonResponse.put("status", "FAIL");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jsonResponse.toString();
    }


    @JavascriptInterface
    public String wn2PluginPreventionRooting() {
        JSONObject jsonResponse = new JSONObject();

        try {
            Logger.i("wn2PluginPreventionRooting");
            // isRooting is set for this call and reset to false before returning, so the field
            // never carries a result between calls.
            isRooting = PreventionUtil.isRootingCheck();
            jsonResponse.put("status", "SUCCESS");
            jsonResponse.put("rooting", isRooting);
        } catch (JSONException e) {
            try {
                jsonResponse.put("status", "FAIL");
                jsonResponse.put("error", "Json Exception!!");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        isRooting = false;
        return jsonResponse.toString();
    }
}
