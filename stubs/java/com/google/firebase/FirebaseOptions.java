// Stand-in for the Firebase FirebaseOptions class: holds the project settings the app passes in.
package com.google.firebase;

/**
 * Setters here take any value, null included; Firebase's builder throws when the API key or
 * application ID is empty.
 */
public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String storageBucket;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        databaseUrl = builder.databaseUrl;
        gcmSenderId = builder.gcmSenderId;
        storageBucket = builder.storageBucket;
    }

    @Override
    public String toString() {
        return "applicationId=" + applicationId + ", apiKey=" + apiKey + ", databaseUrl=" + databaseUrl
                + ", gcmSenderId=" + gcmSenderId + ", storageBucket=" + storageBucket;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String storageBucket;

        public FirebaseOptions.Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public FirebaseOptions.Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public FirebaseOptions.Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public FirebaseOptions.Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions.Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
