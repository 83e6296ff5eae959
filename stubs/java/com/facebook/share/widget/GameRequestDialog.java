// Stand-in for the Facebook SDK's GameRequestDialog: only its Result, the request id and recipients.
package com.facebook.share.widget;

import java.util.List;

public final class GameRequestDialog {
    private GameRequestDialog() {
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
