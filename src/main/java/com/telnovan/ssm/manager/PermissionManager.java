package com.telnovan.ssm.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * 퍼밋션 권한설정 기능.
 */
public class PermissionManager {

    private static PermissionManager mPermissionManager = null;

    public PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if(mPermissionManager == null) {
            mPermissionManager = new PermissionManager();
        }
        return mPermissionManager;
    }
    public final String LOG_TAG = "KSY";
    /**
     * These are request codes passed to requestPermissions. The grant result comes back to the
     * activity's permission callback with the matching code.
     */
    public static final int PERMISSION_ALL = 100;
    public static final int PERMISSION_PIECE = 200;
    /**
     * This flag is set as a side effect of hasPermissions, for the first denied permission it
     * finds. The single-permission methods read it right after that call.
     */
    public static boolean per_dont_ask = false;

    /**
     * The i arguments of the single-permission methods index into this array, so its order is part
     * of the contract with the page.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * <p> javascript interface : 퍼미션 체크 요청 시 request한 퍼미션을 모두 가지고 있는지 결과전달</p>
     *
     * @param activity  	   Activity 타입
     */
    public void permissionCheck(Activity activity) {
        if(!hasPermissions(activity, PERMISSIONS)){
            InterfaceManager.getInstance().loadUrl(activity, "JS_PermissionCheck", "NO");
        }else{
            InterfaceManager.getInstance().loadUrl(activity, "JS_PermissionCheck", "YES");
        }
    }

    /**
     * <p> javascript interface : 퍼미션 체크 요청 시 개별 권한 체크 결과전달</p>
     *
     * @param activity  	   Activity 타입
     * @param i          		   권한 요청 입력 파라미터  값
     */
    public void permissionCheck(Activity activity, int i) {
        // i must be 0 to 6, or ArrayIndexOutOfBoundsException is thrown. hasPermissions must run
        // first because it updates per_dont_ask.
        if(!hasPermissions(activity, PERMISSIONS[i])){
            if(per_dont_ask == true){
                InterfaceManager.getInstance().loadUrl(activity, "JS_PermissionCheck_piece", "NO_DONT_ASK");
            }else{
                InterfaceManager.getInstance().loadUrl(activity, "JS_PermissionCheck_piece", "NO");
            }
        }else{
            InterfaceManager.getInstance().loadUrl(activity, "JS_PermissionCheck_piece", "YES");
        }
    }


    /**
     * <p> javascript interface : 퍼미션 등록 요청, 모두 승인된 경우 결과전달</p>
     *
     * @param activity  	   Activity 타입
     */
    public void permissionRegister(Activity activity) {
        // When a permission is missing, no answer is sent from here. The outcome arrives later
        // through the PERMISSION_ALL request callback.
        if((!hasPermissions(activity, PERMISSIONS))){
            ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSION_ALL);
        }else{
            InterfaceManager.getInstance().loadUrl(activity, "JS_PermissionRegister", "YES");
        }
    }

    /**
     * <p> javascript interface :  퍼미션 등록(callback으로 전달) 요청 시 개별 등록 결과 전달</p>
     *
     * @param activity  	   Activity 타입
     * @param i          		   권한 요청 입력 파라미터  값
     */
    public void permissionRegister(Activity activity, int i) {
        String[] permission = {PERMISSIONS[i]};
        if((!hasPermissions(activity, permission))){
            // No rationale is shown for a permission never asked either, so the system is always
            // asked. Its answer comes through the PERMISSION_PIECE callback, which tells NO from
            // NO_DONT_ASK once the user has answered.
            ActivityCompat.requestPermissions(activity, permission, PERMISSION_PIECE);
        }else{
            InterfaceManager.getInstance().loadUrl(activity, "JS_PermissionRegister_piece", "YES");
        }
    }

    /**
     * <p> Activity,권한의 유무 확인 및 다시 묻지 않음 상태 저장</p>
     *
     * @param activity  	   Activity 타입
     * @param permissions       퍼미션 리스트
     */
    public boolean hasPermissions(Activity activity, String... permissions) {
        // A null activity, a null list or an empty list counts as granted. The loop stops at the
        // first denied permission, so per_dont_ask reflects only that one.
        if (activity != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        Log.i(LOG_TAG,"permission not don't ask");
                        per_dont_ask = false;
                    } else {
                        Log.i(LOG_TAG,"permission don't ask");
                        per_dont_ask = true;
                    }
                    Log.i(LOG_TAG,"permission = " + permission);
                    return false;
                }
            }
        }
        return true;
    }

}
