// Stand-in for the Facebook SDK's GameRequestDialog: no dialog opens; show() sends the request to the
// recipients that the content names and hands the registered callback a Result with a request id it
// makes and those recipients. With no recipients it reports a cancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class GameRequestDialog {
    private static final AtomicLong lastRequestId = new AtomicLong(System.currentTimeMillis());

    private FacebookCallback<Result> callback;

    /**
     * The activity is ignored; the SDK shows its dialog over it.
     */
    public GameRequestDialog(Activity activity) {
    }

    /**
     * The CallbackManager is ignored, so results need no onActivityResult forwarding, unlike the
     * SDK, which delivers them through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        List<String> recipients = content.getRecipients();
        if (recipients == null || recipients.isEmpty()) {
            callback.onCancel();
            return;
        }
        String requestId = String.valueOf(lastRequestId.incrementAndGet());
        Log.i("GameRequestDialog", "request " + requestId + " \"" + content.getMessage() + "\" sent to " + recipients);
        callback.onSuccess(new Result(requestId, recipients));
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
