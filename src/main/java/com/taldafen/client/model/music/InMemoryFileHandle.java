package com.taldafen.client.model.music;

import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * A libGDX {@link FileHandle} that reads from an in-memory byte[] instead of
 * the filesystem, so audio bytes can be handed to libGDX without touching disk.
 *
 * {@link #read()} serves the bytes; name, path, file and length report a
 * synthetic "audio.&lt;extension&gt;" name and the array size.
 */
public class InMemoryFileHandle extends FileHandle {

    private final byte[] bytes;
    private final String extension;

    /**
     * Keeps the caller's array as given, so later changes to it show up in later reads.
     */
    public InMemoryFileHandle(byte[] bytes, String extension) {
        this.bytes = bytes;
        this.extension = extension;
    }

    @Override
    public InputStream read() {
        // A fresh stream from the start on each call, so libGDX can read the data more than once.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String extension() {
        return extension;
    }

    @Override
    public String name() {
        return "audio." + extension;
    }

    @Override
    public String path() {
        return "audio." + extension;
    }

    @Override
    public File file() {
        // Phantom File; the data only lives in memory.
        return new File("audio." + extension);
    }

    @Override
    public long length() {
        return bytes == null ? 0 : bytes.length;
    }
}
