// Stand-in for Google Play services' Drive API (no registry serves it): new metadata.
package com.google.android.gms.drive;

/** Only the title is used; mime type and starred are just kept. */
public final class MetadataChangeSet {
    final String title, mimeType;
    final boolean starred;

    private MetadataChangeSet(Builder b) { title = b.title; mimeType = b.mimeType; starred = b.starred; }

    public static final class Builder {
        private String title, mimeType;
        private boolean starred;

        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setStarred(boolean starred) { this.starred = starred; return this; }
        public MetadataChangeSet build() { return new MetadataChangeSet(this); }
    }
}
