/*
 * Fetches one push message over HTTP only between 9:00 and 21:59, posts it as a notification when
 * it differs from the last stored message, and then stops itself. Control runs from onStart to
 * getPushMessage. That method queues an asynchronous RequestTask with this service as its
 * listener, and the result arrives in onTaskFinished, which filters out repeats using the
 * preference store and builds the notification. Every path ends in stopSelf, from a catch block or
 * from the finally in onTaskFinished, so each start makes at most one attempt.
 */
package com.branovo.jiecaone.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.Time;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.activity.JiecaoApplication;
import com.branovo.jiecaone.activity.SplashScreen;
import com.branovo.jiecaone.control.ITaskFinishListener;
import com.branovo.jiecaone.control.RequestTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.parser.PushmessageParser;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.PreferencesManagerUtil;
import com.umeng.analytics.MobclickAgent;

public class PushService extends Service implements ITaskFinishListener {
    private static final String TAG = "PushService";

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "PushService  onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.d(TAG, "PushService  onStart");

        Time t = new Time();
        t.setToNow();
        // Time.hour runs 0–23, so this window admits 9:00 through 21:59; at 8:45 hour is 8 and the
        // service stops without sending any request.
        if (t.hour>8 && t.hour<22){
            try {
                getPushMessage();
            }catch (Throwable e){
                LogUtil.e(TAG,e.toString());
                MobclickAgent.reportError(this, e);
                stopSelf();
            }
        }else{
            stopSelf();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "PushService  onDestroy");
    }

    private void getPushMessage() {
        try {
            // The template expects a string, an integer and a string in that order; a network
            // value of another type makes String.format throw, which the catch below turns into a
            // logged report and a stop.
            String reqUrl = String.format(Constants.PUSHMESSAGE_JC_URL,
                    ((JiecaoApplication) getApplication()).getImei(),
                    ((JiecaoApplication) getApplication()).getNetwork(),
                    ((JiecaoApplication) getApplication()).getChannel());
            RequestTask task = new RequestTask(this, new PushmessageParser());
            // The listener must be set before execute so the result is delivered to
            // onTaskFinished, which is where the service stops on the normal path.
            task.setTaskFinishListener(this);
            TaskParams params = new TaskParams();
            params.put("url", reqUrl);
            params.put("httpmethod", "GET");
            task.execute(params);
        }catch (Throwable e){
            LogUtil.e(TAG,e.toString());
            MobclickAgent.reportError(this, e);
            stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onTaskFinished(TaskResult taskResult) {
        try {
            if (taskResult.retObj == null) {
                // Returning inside the try still runs the finally block, so a null or empty result
                // also stops the service.
                return;
            }
            String pushmessage = (String) taskResult.retObj;

            if (TextUtils.isEmpty(pushmessage)) {
                return;
            }
            //取和上次推荐不同的推荐
            if (!PreferencesManagerUtil.getInstance(this).getPushmessage().equals(pushmessage)) {
                PreferencesManagerUtil.getInstance(this).savePushmessage(pushmessage);
            } else {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, SplashScreen.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String title = getString(R.string.app_name);
            // Set the icon and scrolling text
            Notification notification = new Notification();
            notification.icon = R.drawable.icon;
            notification.tickerText = getString(R.string.app_name);
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(this, title,
                    pushmessage, pendingIntent);
            // Id 0 is fixed, so each new message replaces the previous notification instead of
            // stacking; auto-cancel removes it when tapped, which opens SplashScreen.
            notificationManager.notify(0, notification);
        }catch (Throwable e){
            LogUtil.e(TAG,e.toString());
            MobclickAgent.reportError(this, e);
        }finally {
            stopSelf();
        }
    }

}
