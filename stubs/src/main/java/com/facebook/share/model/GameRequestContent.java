/*
 * Stand-in for Facebook's game request content (com.facebook.share.model.GameRequestContent): title,
 * message, data, the recipients asked for (to) and the filter of friends offered.
 */
package com.facebook.share.model;

public final class GameRequestContent {

    public enum Filters {
        APP_USERS, APP_NON_USERS
    }

    private final Builder builder;

    private GameRequestContent(Builder builder) {
        // The builder itself is kept, so setters called after build change this content; the real
        // SDK copies the builder's fields at build.
        this.builder = builder;
    }

    public String getTitle() {
        return builder.title;
    }

    public String getMessage() {
        return builder.message;
    }

    public String getData() {
        return builder.data;
    }

    public String getTo() {
        return builder.to;
    }

    public Filters getFilters() {
        return builder.filters;
    }

    public static final class Builder {
        private String title;
        private String message;
        private String data;
        private String to;
        private Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
