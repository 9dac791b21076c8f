package com.velrelia.launcher;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric leaves the native Os.rename a silent no-op; the payload cache and the thumbnail store
 * publish their files with it. This renames for real, replacing the target as rename(2) does.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class RenamingLinuxShadow extends ShadowLinux {
    @Implementation
    public void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
