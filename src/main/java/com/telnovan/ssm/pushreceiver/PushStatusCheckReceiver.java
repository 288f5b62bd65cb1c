package com.telnovan.ssm.pushreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
* 전달된 알림을 앱의 실행 상태에 따라 다르게 동작 하도록 하기 위한 클래스
*
* 앱이 동작 중이 아닐 때는 : 알림 클릭 Action 인 경우 PushMessageManager 를 실행
* 앱이 동작 중일 때는 : 웹뷰에 onReceiveNotification()을 직접 호출
*/

public class PushStatusCheckReceiver extends BroadcastReceiver {

    private CommonLibHandler mCommLibHandle = CommonLibHandler.getInstance();
    private PushManager mPushManager = PushManager.getInstance();

    // Notification 을 클릭한 경우 전달되는 Action 값
    private String ACTION_NOTIFICATION_HANDLE = "ACTION_NOTIFICATION_HANDLE";

    /**
     * The system creates the receiver itself, so a public no-argument constructor is kept.
     */
    public PushStatusCheckReceiver(){}

    /**
    * Description : broadcast에 등록된 애플리케이션에서
    *               리시버가 실행될 때 BroadcastReceiver클래스에서 오버라이드된다. 직접 호츨금지
    * @param context
    * 				매개변수 : 리시버가 실행되는 컨텍스트
    * @param intent
    * 				매개변수 : 전달받은 인텐트
    */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 앱이 실행중인지 판별하는 로직
        boolean isAppRunning = PushUtils.isRunningPushApps(context);
        final String actionType = intent.getAction();

        // 앱이 실행중이지 않음
        if(!isAppRunning){
            // 백그라운드 메세지 처리 부분 (그 외의 Action 은 무시)
            if(ACTION_NOTIFICATION_HANDLE.equals(actionType)){
                Intent intentBg = new Intent(context, PushMessageManager.class);
                // The extras are passed under the same keys that PushMessageManager reads.
                intentBg.putExtra("JSON", intent.getStringExtra("JSON"));
                intentBg.putExtra("PUSH_TYPE", intent.getStringExtra("PUSH_TYPE"));
                // This flag is required because a receiver context is not an activity, and
                // starting an activity from it without a new task fails.
                intentBg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentBg);
            }
        }
        // 앱이 실행중임
        else{
            // 넘어온 데이터를  다른곳에서 사용하기 위해 Push 환경설정에서 payload 에 전송하여
            // 넘어온 데이터를 javascript 에서 사용하기 위한 변수로 변경
            final String payloadVal = intent.getStringExtra("JSON");

            // 메인액티비티의 Instance 을 담는 부분
            final MainActivity activity = (MainActivity) ActivityHistoryManager.getInstance().getTopActivity();
            
            // javascript 로 전송할 변수 하나 타입 추가
            final String pushType = intent.getStringExtra("PUSH_TYPE");
            // On invalid JSON the exception is only printed, and the unmodified payload is stored.
            String data = payloadVal;
            try {
                JSONObject payload = new JSONObject(data);
                payload.put("ns", pushType);
                data = payload.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPushManager.setPushJsonData(context, data);

            // javascript 를 실행시키기 위한 부분이므로 UI 스레드에서 실행
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 넘어온 데이터를 javascript 에서 사용하기 위해 포멧을 변경
                    JSONObject json = new JSONObject();
                    try {
                        // The web view gets the original payload without the "ns" field that was
                        // added to the stored copy above.
                        json.put("payload", payloadVal);
                        json.put("type", pushType);
                        json.put("status", "FOREGROUND");

                        // Notification 데이터를 클릭한경우
                        if(ACTION_NOTIFICATION_HANDLE.equals(actionType)){
                            json.put("notiClickble", "true");
                        }
                        // 앱이 실행중이나 Notification 데이터를 클릭한것은 아닌경우
                        else{
                            // Messages delivered while the app runs, without a click, reach the
                            // page with notiClickble set to false.
                            json.put("notiClickble", "false");
                        }

                        // The JSON object text also works as a JavaScript object literal, so
                        // onReceiveNotification gets a single object argument.
                        activity.getWebView().loadUrl("javascript:onReceiveNotification(" + json.toString() + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }



    }
}
