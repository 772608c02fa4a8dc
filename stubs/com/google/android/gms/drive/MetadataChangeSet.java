package com.google.android.gms.drive;

/**
 * Stand-in for Play Services' Drive metadata change set; only the title is used.
 */
public class MetadataChangeSet {

    final String title;

    MetadataChangeSet(String title) {
        this.title = title;
    }

    /**
     * The change set's builder.
     */
    public static class a_2 {
        private String title;

        /**
         * Sets the title.
         */
        public a_2 d(String title) {
            this.title = title;
            return this;
        }

        /**
         * Builds the change set.
         */
        public MetadataChangeSet a() {
            return new MetadataChangeSet(title);
        }
    }
}
