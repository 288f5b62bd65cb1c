/*
 * Runs an app-integrity check in the background and reports the outcome to a caller-supplied
 * callback. startPreventionFraud starts a PreventionCheckTask, whose doInBackground first fetches
 * a token from the server, then builds a hash map of the client's files and reduces it to one hash
 * code. It sends the hash code and token to the server and compares the returned "bundles" and
 * "resources" maps with the client map. Each failed step records a status and message in the task,
 * which onPostExecute hands to onSuccess or onFail along with the mismatched files. The setting
 * commHandle.g_debugVersionForPrevention decides whether checking stops at the first failure and
 * how the failure is reported.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionWNHandler {

    public static final String STR_ERROR = "ERROR";
    public static final String STR_FAIL = "FAIL";
    public static final String STR_SUCCESS = "SUCCESS";

    /**
     * Created lazily by getInstance on its first call; every later call returns the same object.
     */
    private static PreventionWNHandler preventionlInstance = null;

    protected CommonLibHandler commHandle = CommonLibHandler.getInstance();

    private PreventionWNHandler(){}

    public static PreventionWNHandler getInstance(){
        if(preventionlInstance == null){
            preventionlInstance = new PreventionWNHandler();
        }
        return  preventionlInstance;
    }

    /**
     * A new task is built for each call because an AsyncTask instance can run only once; the
     * result arrives later through callback, not as a return value.
     */
    public void startPreventionFraud(Context context, FraudPreventionInterface callback){
        PreventionCheckTask task = new PreventionCheckTask(context, callback);

        task.execute();
    }

    private String requestTokenToServer(Context context){

        return new PreventionNetworkManager().requestTokenToServer(context);
    }

    private HashMap<String, HashMap<String, PreventionData> > requestHashCodeToServer(Context context, String hashCode,
                                                                                      String token){
        return new PreventionNetworkManager().requestHashCodeToServer(context,hashCode,token);
    }

    private String generateHashCode(HashMap<String, PreventionData> clientFilesMap){

        return PreventionUtil.generateHashCode(clientFilesMap);
    }

    private HashMap<String, PreventionData> generateHashCodeMap(Context context){

        return PreventionUtil.generateHashCodeMap(context);
    }

    /**
     * Bundles and resources are compared by the same utility; the task treats any entry in the
     * returned map as a mismatched file and an empty map as a pass.
     */
    private Map<String, PreventionData> checkBundleFiles(HashMap<String, PreventionData> clientFiles,
                                                         HashMap<String, PreventionData> hashcodeFiles){
        return  PreventionUtil.compareHashCodeMap(clientFiles,hashcodeFiles);
    }

    private Map<String, PreventionData> checkResourcefiles(HashMap<String, PreventionData> clientResourceFiles,
                                                           HashMap<String, PreventionData> hashcodeResourceFiles){
        return  PreventionUtil.compareHashCodeMap(clientResourceFiles,hashcodeResourceFiles);
    }

    /**
     * Its fields carry the outcome from doInBackground to onPostExecute: the last recorded status
     * and message, plus the two mismatch maps used to build the file list.
     */
    private class PreventionCheckTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Starts as FAIL with an unknown-error message; each failing check overwrites both, and
         * onPostExecute passes them to the callback.
         */
        private String mStatus = STR_FAIL;
        private String mMessage = "UNKNOWN ERROR";
        private Map<String, PreventionData> mBundleResult;
        private Map<String, PreventionData> mResourceResult;

        private Context mContext;
        private FraudPreventionInterface mCallback = null;

        public PreventionCheckTask(Context context, FraudPreventionInterface callback){
            mContext = context;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Without the debug setting a failed step only clears bRet, so later steps still run
            // and overwrite the message; for example, an empty token followed by a bundle mismatch
            // ends with status ERROR and "BUNDLE PREVENTION CHECK ERROR".
            boolean bRet = true;

            try {

                String nonce = requestTokenToServer(mContext);

                // With a debug version set, stop at the first failed check; otherwise keep checking
                if(!TextUtils.isEmpty(nonce)){

                }else{
                    mStatus = STR_FAIL;
                    mMessage = "EMPTY TOKEN ERROR";

                    if(!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention))
                        return false;
                    else
                        bRet = false;
                }

                HashMap<String, PreventionData> clientHashCodeMap = generateHashCodeMap(mContext);

                if(clientHashCodeMap != null && !clientHashCodeMap.isEmpty()){

                }else{
                    mStatus = STR_FAIL;
                    mMessage = "EMPTY HASHMAP ERROR";

                    if(!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention))
                        return false;
                    else
                        bRet = false;
                }

                String hashCode = generateHashCode(clientHashCodeMap);

                if(!TextUtils.isEmpty(hashCode)){

                }else{
                    mStatus = STR_FAIL;
                    mMessage = "INVALID HASHCODE ERROR";

                    if(!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention))
                        return false;
                    else
                        bRet = false;
                }

                // The token fetched in the first step is sent along with the hash code, so this
                // call depends on both earlier steps.
                HashMap<String, HashMap<String, PreventionData> > serverResult =
                        requestHashCodeToServer(mContext, hashCode, nonce);

                if(serverResult != null && !serverResult.isEmpty()){

                }else{
                    mStatus = STR_FAIL;
                    mMessage = "EMPTY HASHMAP ERROR";

                    if(!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention))
                        return false;
                    else
                        bRet = false;
                }

                // Both comparisons use the full client map, while the server result is split by
                // the keys "bundles" and "resources".
                mBundleResult = checkBundleFiles(clientHashCodeMap,serverResult.get("bundles"));

                if(mBundleResult.isEmpty()){

                }else{
                    mStatus = STR_ERROR;
                    mMessage = "BUNDLE PREVENTION CHECK ERROR";

                    if(!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention))
                        return  false;
                    else
                        bRet = false;
                }

                mResourceResult = checkResourcefiles(clientHashCodeMap, serverResult.get("resources"));

                if(mResourceResult.isEmpty()){

                }else{
                    mStatus = STR_ERROR;
                    mMessage = "RESOURCE PREVENTION CHECK ERROR";

                    if(!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention))
                        return  false;
                    else
                        bRet = false;
                }

                return  bRet;

            }catch (Exception e ){
                bRet = false;
            }

            return bRet;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[1];
            int max = values[0];

            int val = (progress/max);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread after doInBackground; a true result means every step passed.
            if(result){
                mCallback.onSuccess(mStatus, true);
            }else{
                // Each mismatched file becomes an object with "name" and "source" (its path),
                // bundles first and then resources; a map left null because the task stopped early
                // adds nothing.
                JSONArray fileList = new JSONArray();
                try {

                    if (mBundleResult != null) {
                        Set<String> hashkeys = mBundleResult.keySet();
                        for (String hashcode : hashkeys) {
                            JSONObject data = new JSONObject();
                            data.put("name", mBundleResult.get(hashcode).getName());
                            data.put("source", mBundleResult.get(hashcode).getPath());

                            fileList.put(data);
                        }
                    }

                    if (mResourceResult != null) {

                        Set<String> hashkeys = mResourceResult.keySet();
                        for (String hashcode : hashkeys) {
                            JSONObject data = new JSONObject();
                            data.put("name", mResourceResult.get(hashcode).getName());
                            data.put("source", mResourceResult.get(hashcode).getPath());

                            fileList.put(data);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With the debug setting present, the callback gets status SUCCESS and a true
                // third argument even though a check failed, along with the real message and file
                // list; otherwise it gets the recorded status and false.
                boolean bDebug = false;
                if(!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) {
                    bDebug = true;
                    mStatus = STR_SUCCESS;
                }
                mCallback.onFail(mStatus, mMessage, bDebug , fileList.toString());
            }
        }
    }

    /**
     * Implemented by the caller; onPostExecute invokes exactly one of these methods per task run.
     */
    public interface FraudPreventionInterface{
        public void onSuccess(String sStatus, boolean bValid);
        public void onFail(String sStatus, String sError, boolean bValid, String sFileList);
    }
}
