package app.config;

import android.Manifest;

public class PermissionConfig {

    /**
     * Asked before taking a photo for the avatar; the photo is written to the app's own files.
     */
    public static final String[] cameraPermissions = {Manifest.permission.CAMERA};
}
