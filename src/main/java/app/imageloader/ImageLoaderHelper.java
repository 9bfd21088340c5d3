package app.imageloader;

import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

import org.test.flashtest.util.FileUtil;

import app.image.ArchiveImageLoader.ArchiveType;
import app.image.DisplayOptions;
import app.image.ImageLoader;

/**
 * Shows a local file's own thumbnail through the image loader, by its media type: a picture, the
 * frame of a video, the art of an audio file, an APK's icon or the first picture of a zip. Other
 * files keep the icon the view already shows.
 */
public class ImageLoaderHelper {

    public static void displayImage(ImageLoader loader, File file, ImageView view, ImageSize targetSize, DisplayOptions options, int viewId) {
        if (loader == null || file == null || view == null)
            return;
        int mediaType = FileUtil.getMediaTypeOfFileName(file.getName());
        String uri = Uri.fromFile(file).toString();
        switch (mediaType & 0xF0) {
            case 0x10:
                loader.displayImage(uri, view, options, viewId, targetSize, null);
                return;
            case 0x30:
                loader.displayAudioWithOptions(uri, view, options, viewId, targetSize, null);
                return;
            case 0x40:
                loader.displayVideoFrameWithOptions(uri, view, options, viewId, targetSize, null);
                return;
        }
        if (mediaType == 35) {
            loader.displayApkIcon(null, view.getContext().getPackageManager(), file.getAbsolutePath(), view, options, viewId, null);
        } else if (mediaType == 80) {
            loader.displayNetworkImage(uri, ArchiveType.ZIP, view, options, viewId, null);
        }
    }
}
