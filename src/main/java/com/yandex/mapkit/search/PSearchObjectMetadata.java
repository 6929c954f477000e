/*
 * Wraps a native record of a name, an address, a category and a localized distance behind a
 * NativeObject handle. Building it from values hands them to native init and caches them at once.
 * Wrapping an existing handle leaves every field unread, so each synchronized getter pulls its
 * value from native code on first use and keeps it. serialize reads or writes the record as a
 * ByteBuffer, depending on the Archive's mode.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;

public class PSearchObjectMetadata implements Serializable {
    private NativeObject nativeObject;

    public static String getNativeName() {
        return "yandex::maps::mapkit::search::PSearchObjectMetadata";
    }

    private native NativeObject init(String name, String address, String category, LocalizedValue distance);

    private boolean name__is_initialized;
    private String name;
    private native String getName__Native();

    private boolean address__is_initialized;
    private String address;
    private native String getAddress__Native();

    private boolean category__is_initialized;
    private String category;
    private native String getCategory__Native();

    private boolean distance__is_initialized;
    private LocalizedValue distance;
    private native LocalizedValue getDistance__Native();

    private static native NativeObject loadNative(ByteBuffer bytes);
    private native ByteBuffer saveNative();

    public PSearchObjectMetadata()
    {
        name__is_initialized = false;
        address__is_initialized = false;
        category__is_initialized = false;
        distance__is_initialized = false;
    }


    public PSearchObjectMetadata(
                            String name, String address, String category, LocalizedValue distance)
    {
        // No argument is checked here, so any of the four may be null; each is passed to native
        // init and cached as given, so the getters never call native code for this instance.
        nativeObject = this.init(name, address, category, distance);

        this.name = name;
        this.name__is_initialized = true;

        this.address = address;
        this.address__is_initialized = true;

        this.category = category;
        this.category__is_initialized = true;

        this.distance = distance;
        this.distance__is_initialized = true;
    }

    /**
     * Stores the handle without reading from it; all four flags start false, so no native getter
     * runs until a public getter is first called.
     */
    private PSearchObjectMetadata(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
        this.name__is_initialized = false;
        this.address__is_initialized = false;
        this.category__is_initialized = false;
        this.distance__is_initialized = false;
    }

    public synchronized String getName() {
        if (!this.name__is_initialized) {
            // The flag is set even when native code returns null, so a null is cached and later
            // calls do not ask again.
            this.name = this.getName__Native();
            this.name__is_initialized = true;
        }
        return this.name;
    }

    public synchronized String getAddress() {
        if (!this.address__is_initialized) {
            this.address = this.getAddress__Native();
            this.address__is_initialized = true;
        }
        return this.address;
    }

    public synchronized String getCategory() {
        if (!this.category__is_initialized) {
            this.category = this.getCategory__Native();
            this.category__is_initialized = true;
        }
        return this.category;
    }

    public synchronized LocalizedValue getDistance() {
        if (!this.distance__is_initialized) {
            this.distance = this.getDistance__Native();
            this.distance__is_initialized = true;
        }
        return this.distance;
    }

    /**
     * The reader branch swaps in a handle built from the archive's bytes; the writer branch adds
     * the bytes produced by saveNative.
     */
    public void serialize(Archive archive) {
        if (archive.isReader()) {
            this.nativeObject = loadNative(archive.<ByteBuffer>add(null));
        } else {
            archive.add(saveNative());
        }
    }
}
