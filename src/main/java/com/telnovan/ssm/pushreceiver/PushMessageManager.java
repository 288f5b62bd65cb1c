package com.telnovan.ssm.pushreceiver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
* 푸시 데이터 전송을 위한 작업 수행 클래스
* 메인 액티비티가 파기 된 상태에서 Status bar 에서 Notification을 선택 한 경우 이 클래스가 먼저 실행 된다.
*/
public class PushMessageManager extends Activity{
    private CommonLibHandler mCommLibHandle = CommonLibHandler.getInstance();
    private PushManager mPushManager = PushManager.getInstance();

    public PushMessageManager(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notification 을 클릭 하였을 떄 Activity 을 새로이 생성하여 넘어 오게 된다.
        // 이때의 데이터는 intent 을 통해서 넘어오게 되며 data 에는 사용자가 Notification 으로 선택한 data 가 넘어오게 된다.
        Intent i = getIntent();
        // The keys JSON and PUSH_TYPE must match the extras that PushStatusCheckReceiver puts on
        // this intent.
        String data = i.getStringExtra("JSON");
        final String pushType = i.getStringExtra("PUSH_TYPE");
        try {
            // If the payload is not valid JSON, the exception is only printed and data stays the
            // raw string without the "ns" key.
            JSONObject payload = new JSONObject(data);
            payload.put("ns", pushType);
            data = payload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is copied into a final variable because data is reassigned above, and the Runnable
        // below can only capture final locals.
        final String payloadVal = data;


        // 넘어온 데이터를 다른곳에서 사용하기 위해 Push 환경설정에서 payload 에 전송하여 준다.
        mPushManager.setPushJsonData(this, payloadVal);


        // 메인 액티비티가 파기 된 상태에서 Notification 데이터를 클릭한경우
        // The framework can outlive the main activity (closed with Back), so both are checked.
        if(mCommLibHandle.g_strExtWNIClassPackageName == null || !(ActivityHistoryManager.getInstance().getTopActivity() instanceof MainActivity)){
            // 알림상태(START)에 대한 값을 전해주는 부분
            Log.d(PushMessageManager.class.getSimpleName(), "PushMessageManager Process App Init!!");
            // These are set before processAppInit, and the payload here already carries the added
            // "ns" field.
            CommonLibUtil.setVariable("payload", payloadVal);
            CommonLibUtil.setVariable("type", pushType);
            CommonLibUtil.setVariable("status", "START");
            CommonLibUtil.setVariable("notiClickble", "true");

            // Notification 을 클릭하여 실행되는 경우 현재 앱이 실행되어 있지 않으므로 앱을 실행 하여 준다.
            mCommLibHandle.processAppInit(this);

            // Notification 에서 앱을 실행 시 정해진  Default 데이터를 이용하여 Activity 애니메이션 호출
            CommonLibUtil.setDefaultTabAnimation(0, 0, "", this);

        }
        // 메인 액티비티가 어떤 이유에서건 실행 된 상태에서 실행 경우
        else{
            Log.d(PushMessageManager.class.getSimpleName(), "PushMessageManager Action Move Push Activity!!" + payloadVal + "///isRunningApp:" + PushUtils.isRunningPushApps(this));

            // The check above makes the top activity a MainActivity that holds the WebView.
            final MainActivity activity = (MainActivity) ActivityHistoryManager.getInstance().getTopActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 넘어온 데이터를 foreground 에서 받은것과 동일한 형태로 변경하여 javascript 를 호출하여 준다.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("payload", payloadVal);
                        json.put("type", pushType);
                        // This uses the same shape as the receiver's running-app message, with
                        // notiClickble fixed to true because this path follows a notification
                        // click.
                        json.put("status", "FOREGROUND");
                        json.put("notiClickble", "true");

                        activity.getWebView().loadUrl("javascript:onReceiveNotification(" + json.toString() + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // 메인액티비를 실행하지 않았으므로 종료
            PushMessageManager.this.finish();
        }
    }
}
