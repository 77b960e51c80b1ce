package com.renvator.vapeassistant;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The host's part of the app's relative data/data/com.renvator.vapeassistant paths: on a device
 * the working directory is /, so they reach the app's data dir. Under Robolectric the data dir
 * lies elsewhere, so a test links that path, in its working directory, to it.
 */
public final class HostDataDir {
    private HostDataDir() {
    }

    public static void link(Context context) throws IOException {
        Path link = Paths.get("data/data/com.renvator.vapeassistant");
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(context.getApplicationInfo().dataDir).toAbsolutePath());
    }
}
