package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Intents for other apps' photo screens. Files are shared through Urix (a content Uri where file
 * Uris are not allowed), with the permissions the other app needs. The caller handles
 * ActivityNotFoundException when no app answers.
 */
public class Intentx {

    /** The camera, writing its photo into output. */
    public static Intent takePhotoFromFile(File output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Urix.fromFile(output, intent));
        return intent;
    }

    /** A crop screen for the image file src, writing the cropped image into output. */
    public static Intent cropFromFile(File src, File output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        return cropIntent(intent, Urix.fromFile(src, intent), output);
    }

    /** A crop screen for the image at src, writing the cropped image into output. */
    public static Intent cropFromFile(Uri src, File output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return cropIntent(intent, src, output);
    }

    private static Intent cropIntent(Intent intent, Uri src, File output) {
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Urix.fromFile(output, intent));
        intent.putExtra("outputFormat", android.graphics.Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }
}
