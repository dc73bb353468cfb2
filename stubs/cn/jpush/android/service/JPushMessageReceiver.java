// Stand-in for the JPush SDK's receiver base class cn.jpush.android.service.JPushMessageReceiver.
// It turns the SDK's broadcast intents (registration, custom message, notification opened) into
// calls of onRegister, onMessage and onNotifyMessageOpened; the base methods do nothing.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case JPushInterface.ACTION_REGISTRATION_ID:
                onRegister(context, intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
                break;
            case JPushInterface.ACTION_MESSAGE_RECEIVED: {
                CustomMessage message = new CustomMessage();
                message.messageId = intent.getStringExtra(JPushInterface.EXTRA_MSG_ID);
                message.title = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
                message.message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
                message.contentType = intent.getStringExtra(JPushInterface.EXTRA_CONTENT_TYPE);
                message.extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
                onMessage(context, message);
                break;
            }
            case JPushInterface.ACTION_NOTIFICATION_OPENED: {
                NotificationMessage message = new NotificationMessage();
                message.msgId = intent.getStringExtra(JPushInterface.EXTRA_MSG_ID);
                message.notificationTitle = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE);
                message.notificationContent = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
                message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
                onNotifyMessageOpened(context, message);
                break;
            }
            // Any other action is ignored here. The JPush SDK's receiver also has callbacks such
            // as onNotifyMessageArrived, onConnected and onAliasOperatorResult, and this stub
            // never calls them.
            default:
                break;
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
