/*
 * Wraps a native web search result: a highlighted title, a URL and a list of highlighted snippets
 * behind a NativeObject handle. The value constructor checks the required fields, creates the
 * native object and fills the Java caches. Handle-based instances start with every cache unread
 * and fill each one on the first call to its synchronized getter. serialize exchanges the native
 * state with an Archive as a ByteBuffer.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.SpannableString;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;
import java.util.List;

public class WebObjectMetadata implements Serializable {
    private NativeObject nativeObject;

    public static String getNativeName() {
        return "yandex::maps::mapkit::search::WebObjectMetadata";
    }

    private native NativeObject init(SpannableString highlightedTitle, String url, List<SpannableString> highlightedSnippets);

    private boolean highlightedTitle__is_initialized;
    private SpannableString highlightedTitle;
    private native SpannableString getHighlightedTitle__Native();

    private boolean url__is_initialized;
    private String url;
    private native String getUrl__Native();

    private boolean highlightedSnippets__is_initialized;
    private List<SpannableString> highlightedSnippets;
    private native List<SpannableString> getHighlightedSnippets__Native();

    private static native NativeObject loadNative(ByteBuffer bytes);
    private native ByteBuffer saveNative();

    public WebObjectMetadata()
    {
        highlightedTitle__is_initialized = false;
        url__is_initialized = false;
        highlightedSnippets__is_initialized = false;
    }


    public WebObjectMetadata(
                            SpannableString highlightedTitle, String url,
                            List<SpannableString> highlightedSnippets)
    {
        // url and highlightedSnippets are required and throw IllegalArgumentException when null,
        // before any native object is created; highlightedTitle may be null and is passed on as
        // is.
        if (url == null) {
            throw new IllegalArgumentException("Required field \"url\" cannot be null");
        }
        if (highlightedSnippets == null) {
            throw new IllegalArgumentException("Required field \"highlightedSnippets\" cannot be null");
        }

        nativeObject = this.init(highlightedTitle, url, highlightedSnippets);

        // Filling the caches right after init means the getters return these same references
        // instead of values read back from native code.
        this.highlightedTitle = highlightedTitle;
        this.highlightedTitle__is_initialized = true;

        this.url = url;
        this.url__is_initialized = true;

        this.highlightedSnippets = highlightedSnippets;
        this.highlightedSnippets__is_initialized = true;
    }

    /**
     * Takes an existing handle and marks all three fields unread, so their values come from native
     * code on demand.
     */
    private WebObjectMetadata(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
        this.highlightedTitle__is_initialized = false;
        this.url__is_initialized = false;
        this.highlightedSnippets__is_initialized = false;
    }

    public synchronized SpannableString getHighlightedTitle() {
        if (!this.highlightedTitle__is_initialized) {
            this.highlightedTitle = this.getHighlightedTitle__Native();
            this.highlightedTitle__is_initialized = true;
        }
        return this.highlightedTitle;
    }

    public synchronized String getUrl() {
        if (!this.url__is_initialized) {
            this.url = this.getUrl__Native();
            this.url__is_initialized = true;
        }
        return this.url;
    }

    /**
     * The list is fetched once and the same reference is returned on every later call.
     */
    public synchronized List<SpannableString> getHighlightedSnippets() {
        if (!this.highlightedSnippets__is_initialized) {
            this.highlightedSnippets = this.getHighlightedSnippets__Native();
            this.highlightedSnippets__is_initialized = true;
        }
        return this.highlightedSnippets;
    }

    /**
     * In read mode the ByteBuffer from add(null) becomes a new handle through loadNative; in write
     * mode saveNative's bytes are added to the archive.
     */
    public void serialize(Archive archive) {
        if (archive.isReader()) {
            this.nativeObject = loadNative(archive.<ByteBuffer>add(null));
        } else {
            archive.add(saveNative());
        }
    }
}
