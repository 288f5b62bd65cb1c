/*
 * Launch activity that has CommonLibHandler run app initialization with itself and logs the deploy
 * mode. On KitKat or later, it turns on WebView remote debugging only when the app is built
 * debuggable.
 */
package com.telnovan.ssm;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * @Class Name : Startup.java
 * @Description : 초기 Class
 */
public class Startup extends Activity {
    private CommonLibHandler commLibHandle = CommonLibHandler.getInstance();
    private String CLASS_TAG = "Startup";
    /**
     * @Method Name : onCreate
     * @Description : CommonLibHandler의 processAppInit 메소드로 app 초기화를 진행한다.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commLibHandle.processAppInit(Startup.this);

        Log.d("PARK", commLibHandle.g_bDeployMode);


        //Debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) 
        {
            // This setting is process-wide, so it covers every WebView the app creates afterwards.
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }
}
