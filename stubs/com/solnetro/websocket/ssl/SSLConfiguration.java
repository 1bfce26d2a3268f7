// Stand-in for the maker's SSL settings library, which is not available: holds the keystore
// that ClusterObserver uses as key and trust store.
package com.solnetro.websocket.ssl;

public class SSLConfiguration {

    private final String keyStoreFilePath;
    private final String keyStoreFilePassword;
    private final String keyStoreKeyPassword;

    private SSLConfiguration(Builder builder) {
        this.keyStoreFilePath = builder.keyStoreFilePath;
        this.keyStoreFilePassword = builder.keyStoreFilePassword;
        this.keyStoreKeyPassword = builder.keyStoreKeyPassword;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    public String getKeyStoreFilePassword() {
        return keyStoreFilePassword;
    }

    public String getKeyStoreKeyPassword() {
        return keyStoreKeyPassword;
    }

    public static class Builder {
        private String keyStoreFilePath;
        private String keyStoreFilePassword;
        private String keyStoreKeyPassword;

        public Builder keyStoreFilePath(String keyStoreFilePath) {
            this.keyStoreFilePath = keyStoreFilePath;
            return this;
        }

        public Builder keyStoreFilePassword(String keyStoreFilePassword) {
            this.keyStoreFilePassword = keyStoreFilePassword;
            return this;
        }

        public Builder keyStoreKeyPassword(String keyStoreKeyPassword) {
            this.keyStoreKeyPassword = keyStoreKeyPassword;
            return this;
        }

        public SSLConfiguration build() {
            return new SSLConfiguration(this);
        }
    }
}
