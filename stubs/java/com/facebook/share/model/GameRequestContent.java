// Stand-in for the Facebook SDK's GameRequestContent: a game request's message and recipient ids.
package com.facebook.share.model;

import java.util.List;

/**
 * Only message and recipients are kept; the SDK's class also holds a title, data and filters.
 */
public final class GameRequestContent {
    private final String message;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        recipients = builder.recipients;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private String message;
        private List<String> recipients;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
