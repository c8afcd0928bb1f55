/*
 * Turns push SDK callbacks into static state and, in two cases, into calls on the XmPush
 * singleton. A successful register command sends the registration id to the JS side through
 * XmPush.toJs under the event "getRegId". A clicked notification stores its content with
 * XmPush.setPushContent, where JS can read it later with "getPushContent". The other callbacks
 * only log and update the private static fields, which nothing outside this class reads. Because
 * the fields are static, each broadcast sees the values left by earlier ones in the same process.
 */
package org.cocos2dx.javascript.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives push SDK callbacks. It keeps the last values from successful commands and notifications
 * in static fields, since the system makes a new receiver for each broadcast. Only the register
 * result and a clicked notification's content leave this class.
 */
public class XmMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "XmMessageReceiver";

    private static String mRegId;
    private static String mTopic;
    private static String mAlias;
    private static String mStartTime;
    private static String mEndTime;
    private static String mCommand;
    private static String mReason;
    private static String mMessage;
    private static String mUserAccount;

    private static long mResultCode = -1L;

    /**
     * Writes five fields of the message to the info log, each line prefixed by the callback name
     * passed in messageType.
     */
    public void logPushMessage(MiPushMessage miPushMessage,String messageType){
        Log.i(TAG, messageType+": messageId: " + miPushMessage.getMessageId());
        Log.i(TAG, messageType+": title: " + miPushMessage.getTitle());
        Log.i(TAG, messageType+": content: " + miPushMessage.getContent());
        Log.i(TAG, messageType+": extra: " + miPushMessage.getExtra());
        Log.i(TAG, messageType+": Description: " + miPushMessage.getDescription());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or short argument list yields null here instead of throwing. For example, a
        // register result with one argument leaves cmdArg2 null.
        String cmdArg1 = ((arguments != null && (arguments.size() > 0)) ? arguments.get(0) : null);
        String cmdArg2 = (arguments != null && (arguments.size() > 1) ? arguments.get(1) : null);
        Log.i(TAG, "onCommandResult: "+ command + ".resultCode: " + message.getResultCode());
        Log.i(TAG, "onCommandResult: reason:" + message.getReason());
        Log.i(TAG, "onCommandResult: args1:" + cmdArg1 + ".args2: " + cmdArg2);

        // State changes only for result code 0; a failed command is logged above and otherwise
        // dropped.
        if("register".equals(command)) {
            if(message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // JS is notified only when the SDK supplied an id. An exception while building or
                // sending the JSON is swallowed, so JS gets no reply in that case.
                if (cmdArg1 != null) {
                    try {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("regId",mRegId);
                        XmPush.getInstance().toJs("getRegId",0,jsonObject);
                    }catch (Exception e){

                    }
                }
            }
        } else if ("set-alias".equals(command)) {
            // Both set and unset store the alias argument, so mAlias holds the last alias touched,
            // whether or not it is still set.
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            // As with aliases, subscribe and unsubscribe both leave the last topic touched in
            // mTopic.
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // The two arguments are the start and end of the window, kept as the strings the
                // SDK gave.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.i(TAG, "onNotificationMessageArrived: ");
        // Content is stored even when null. Only the first non-empty value of topic, alias and
        // user account is stored, checked in that order.
        mMessage = message.getContent();
        if(!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        logPushMessage(message,"onNotificationMessageArrived");
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.i(TAG, "onNotificationMessageClicked: ");
        mMessage = message.getContent();
        if(!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        logPushMessage(message,"onNotificationMessageClicked");
        // Only the click path hands content to XmPush, where it waits until JS asks for it. It
        // replaces any content stored earlier from an intent, so the last write wins.
        XmPush.getInstance().setPushContent(mMessage);
        MiPushClient.reportMessageClicked(context,message);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        message.getContent();
        // Pass-through messages are only logged; nothing is stored or forwarded.
        logPushMessage(message,"onReceivePassThroughMessage");
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && (arguments.size() > 0)) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && (arguments.size() > 1)) ? arguments.get(1) : null);
        Log.i(TAG, "onReceiveRegisterResult: "+ command + "resultCode: "+ message.getResultCode());
        Log.i(TAG, "onReceiveRegisterResult: args1: "+ cmdArg1 + "args2: " + cmdArg2);
        // Records the registration id the same way onCommandResult does but sends nothing to JS;
        // only onCommandResult notifies JS.
        if("register".equals(command)) {
            if(message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
    }
}
