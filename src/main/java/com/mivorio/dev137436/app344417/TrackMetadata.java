/*
 * Holds an immutable set of tag strings built with the nested Builder. Each setter stores one
 * value and returns the builder for chaining, and build copies all six values into a new
 * TrackMetadata. empty() returns one shared instance whose fields are all null, so it is the same
 * object on every call.
 */
package com.mivorio.dev137436.app344417;

/**
 * Tags read from an audio file or asset: title, artist, album, year, duration (ms, as text) and
 * genre. Any of them may be null.
 */
public final class TrackMetadata {
    /**
     * This is built once, when the class loads, from a builder with nothing set.
     */
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * Duration stays as text, for example "215000" for 3:35, and callers convert it.
     */
    public final String duration;
    public final String genre;

    private TrackMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The result for a source whose tags could not be read: every field is null. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * A builder can be reused. Each build call captures its current values, so later setter calls
     * do not change objects already built.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
