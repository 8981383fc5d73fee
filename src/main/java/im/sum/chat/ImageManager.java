/*
 * Builds bitmaps from a file path or a byte array in two decoding passes. The first pass reads
 * only the picture's bounds, and the second decodes with a power-of-two sample size chosen from
 * those bounds. The flags set through the chained setters choose the later steps: an optional EXIF
 * rotation for files, then crop or resize in transform, where crop wins when both are set. A
 * target width or height of zero or less turns off subsampling, crop and resize, so only rotation
 * can then change the decoded picture. The two static helpers work on drawables and use no
 * instance state.
 */
package im.sum.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.support.v4.content.res.ResourcesCompat;

import im.sum.utils.Log;

/**
 * Decodes pictures for a target width and height. Scale subsamples while decoding, resize fits the
 * picture into the target keeping its aspect ratio, crop fills the target and cuts the overhang,
 * and orientation turns a file picture as its EXIF data says. The context is not needed.
 */
public class ImageManager {
    private static final String TAG = ImageManager.class.getSimpleName();

    /**
     * Target size in pixels. Both values must be positive for subsampling, cropping or resizing to
     * take place.
     */
    private final int width;
    private final int height;
    private boolean isScale;
    private boolean isResize;
    private boolean isCrop;
    private boolean useOrientation;

    public ImageManager(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ImageManager setIsScale(boolean isScale) {
        this.isScale = isScale;
        return this;
    }

    public ImageManager setIsResize(boolean isResize) {
        this.isResize = isResize;
        return this;
    }

    public ImageManager setIsCrop(boolean isCrop) {
        this.isCrop = isCrop;
        return this;
    }

    public ImageManager setUseOrientation(boolean useOrientation) {
        this.useOrientation = useOrientation;
        return this;
    }

    /**
     * Null when the file cannot be decoded.
     */
    public Bitmap getFromFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight in bounds. No pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // The second pass uses the sample size that decodeOptions picks from those bounds. Null
        // here means the file could not be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions(bounds));
        if (bitmap == null) {
            return null;
        }
        if (useOrientation) {
            // Rotation runs before transform, so crop and resize measure the picture after it has
            // been turned upright.
            bitmap = rotate(bitmap, getRotation(path));
        }
        return transform(bitmap);
    }

    /**
     * Null when the bytes are not a picture. Orientation is not read here.
     */
    public Bitmap getFromByteArray(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions(bounds));
        return bitmap == null ? null : transform(bitmap);
    }

    /**
     * Draws the drawable resource into a bitmap of the given size.
     */
    public static Drawable createPreview(Context context, int drawableRes, int width, int height) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableRes, null);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A separate copy of the drawable, so changing it leaves the shared one as it is. Null gives
     * null.
     */
    public static Drawable getDrawable(Drawable drawable) {
        // A drawable without constant state cannot be cloned, so the same instance is returned.
        if (drawable == null || drawable.getConstantState() == null) {
            return drawable;
        }
        return drawable.getConstantState().newDrawable().mutate();
    }

    private BitmapFactory.Options decodeOptions(BitmapFactory.Options bounds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (isScale && width > 0 && height > 0) {
            // Doubles the sample size as long as halving the picture once more still leaves both
            // sides at least the target size. Example: bounds 4000x3000 and target 800x600.
            // 2000x1500 passes, giving 2. 1000x750 passes, giving 4. 500 is below 800, so the loop
            // stops at 4, and the picture decodes at about 1000x750, never below the target.
            while (bounds.outWidth / (options.inSampleSize * 2) >= width
                    && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        return options;
    }

    private Bitmap transform(Bitmap bitmap) {
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        if (isCrop) {
            // The larger ratio makes the scaled picture cover the target on both sides. Example:
            // 1000x750 into 300x300 gives max(0.3, 0.4) = 0.4, so 400x300. Then x = (400 - 300) /
            // 2 = 50 trims 50 pixels from each side.
            float ratio = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            Bitmap scaled = scale(bitmap, ratio);
            int x = Math.max(0, (scaled.getWidth() - width) / 2);
            int y = Math.max(0, (scaled.getHeight() - height) / 2);
            // The min calls keep the cut inside the scaled picture when rounding leaves it a pixel
            // short of the target.
            return Bitmap.createBitmap(scaled, x, y, Math.min(width, scaled.getWidth()), Math.min(height, scaled.getHeight()));
        }
        if (isResize) {
            // The smaller ratio fits the whole picture inside the target. Example: 1000x750 into
            // 300x300 gives 0.3, so 300x225. A ratio above 1 enlarges small pictures.
            float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            return scale(bitmap, ratio);
        }
        return bitmap;
    }

    private static Bitmap scale(Bitmap bitmap, float ratio) {
        // Each side is rounded and kept at one pixel or more, because createScaledBitmap rejects a
        // size of zero.
        int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    private static int getRotation(String path) {
        try {
            // Mirrored orientations, missing EXIF data and any read failure all give 0, so the
            // picture is left unturned.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.d(TAG, "no exif: " + e);
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filtered matrix copy swaps width and height for 90 and 270 degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
