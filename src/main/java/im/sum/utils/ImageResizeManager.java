package im.sum.utils;

import android.content.Context;

import im.sum.chat.ImageManager;

/**
 * An ImageManager preset to decode a picture file fitted into the given width and height, keeping
 * its aspect ratio and turned upright as its EXIF data says.
 */
public class ImageResizeManager extends ImageManager {

    public ImageResizeManager(Context context, int width, int height) {
        super(context, width, height);
        setIsScale(true);
        setIsResize(true);
        setUseOrientation(true);
    }
}
