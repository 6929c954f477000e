/*
 * Wraps a native rating record: a rating count, a review count, an optional score and a facet
 * list, all held behind a NativeObject handle. The four-argument constructor passes the values to
 * native init and caches them on the Java side. The other two constructors mark every field
 * unread, so each getter fetches its value from native code on its first call and returns the
 * cached copy after that. serialize moves the whole record through an Archive as a ByteBuffer.
 */
package com.yandex.mapkit.search;

import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;
import java.util.List;

public class BusinessRatingObjectMetadata implements Serializable {
    private NativeObject nativeObject;

    public static String getNativeName() {
        return "yandex::maps::mapkit::search::BusinessRatingObjectMetadata";
    }

    private native NativeObject init(int ratings, int reviews, Float score, List<Facet> facets);

    /**
     * Each __is_initialized flag says whether its paired field already holds a value; while it is
     * false, the getter must still ask native code.
     */
    private boolean ratings__is_initialized;
    private int ratings;
    private native int getRatings__Native();

    private boolean reviews__is_initialized;
    private int reviews;
    private native int getReviews__Native();

    private boolean score__is_initialized;
    private Float score;
    private native Float getScore__Native();

    private boolean facets__is_initialized;
    private List<Facet> facets;
    private native List<Facet> getFacets__Native();

    private static native NativeObject loadNative(ByteBuffer bytes);
    private native ByteBuffer saveNative();

    public BusinessRatingObjectMetadata()
    {
        ratings__is_initialized = false;
        reviews__is_initialized = false;
        score__is_initialized = false;
        facets__is_initialized = false;
    }


    public BusinessRatingObjectMetadata(
                            int ratings, int reviews, Float score,
                            List<Facet> facets)
    {
        // facets is the only argument checked for null. score is a boxed Float, so a null score
        // reaches native init unchecked, and the two int counts cannot be null.
        if (facets == null) {
            throw new IllegalArgumentException("Required field \"facets\" cannot be null");
        }

        nativeObject = this.init(ratings, reviews, score, facets);

        this.ratings = ratings;
        this.ratings__is_initialized = true;

        this.reviews = reviews;
        this.reviews__is_initialized = true;

        this.score = score;
        this.score__is_initialized = true;

        this.facets = facets;
        this.facets__is_initialized = true;
    }

    private BusinessRatingObjectMetadata(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
        this.ratings__is_initialized = false;
        this.reviews__is_initialized = false;
        this.score__is_initialized = false;
        this.facets__is_initialized = false;
    }

    /**
     * Being synchronized makes the check, fetch and flag-set one step, so two threads cannot both
     * call native code or see the flag set before the value.
     */
    public synchronized int getRatings() {
        if (!this.ratings__is_initialized) {
            this.ratings = this.getRatings__Native();
            this.ratings__is_initialized = true;
        }
        return this.ratings;
    }

    public synchronized int getReviews() {
        if (!this.reviews__is_initialized) {
            this.reviews = this.getReviews__Native();
            this.reviews__is_initialized = true;
        }
        return this.reviews;
    }

    public synchronized Float getScore() {
        if (!this.score__is_initialized) {
            this.score = this.getScore__Native();
            this.score__is_initialized = true;
        }
        return this.score;
    }

    public synchronized List<Facet> getFacets() {
        if (!this.facets__is_initialized) {
            this.facets = this.getFacets__Native();
            this.facets__is_initialized = true;
        }
        return this.facets;
    }

    /**
     * When the archive reads, the ByteBuffer returned by add(null) goes to loadNative and the
     * resulting handle replaces the current one; when it writes, the bytes from saveNative are
     * added instead.
     */
    public void serialize(Archive archive) {
        if (archive.isReader()) {
            this.nativeObject = loadNative(archive.<ByteBuffer>add(null));
        } else {
            archive.add(saveNative());
        }
    }
}
