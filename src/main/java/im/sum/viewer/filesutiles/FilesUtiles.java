/*
 * Static helpers for outgoing files. viewFileItem builds the SMessage shown in the chat while a
 * file uploads. For a video it adds a micro thumbnail preview, and for an image a 134 by 134
 * picture. It addresses the message to the current opponent or the group login and sets its tag
 * and encryption flags. getImage produces JPEG bytes of a picture scaled to 1280 by 1280. When
 * StaticData.SAVE_EXIF is set, it copies the source's EXIF data onto those bytes through a
 * temporary file.
 */
package im.sum.viewer.filesutiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import im.sum.chat.ImageManager;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.data_types.SMessage;
import im.sum.data_types.SMessageBuilder;
import im.sum.static_data.AppState;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.utils.ExifHelper;
import im.sum.utils.ImageResizeManager;
import im.sum.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FilesUtiles {

    public static SMessage viewFileItem(File file, Account account, Context context, int requestCode) {

        // для видео и изображений делаем превью
        String mt = MimeTypesUtiles.guessContentTypeFromName(file.getPath());
        // Stays null for types that are neither video nor image, so such messages carry no
        // preview.
        Drawable prev = null;
        if (mt.contains("video")) {
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
            prev = new BitmapDrawable(thumb);
        }
        if (mt.contains("image")) {
            Bitmap thumb = FilesUtiles.getBitmapPicture(134, 134, file.getPath(), context, true);
            prev = new BitmapDrawable(thumb);
        }

        String senddate = getCurrentStringTime();
        SMessage messItem;
        Opponents.Opponent opponent = account.getOpponents().getCurrentOpponent();

        // The two builders differ only in the receiver: the current opponent's login for
        // one-to-one chats, the contacts login for group dialogs.
        if (!MainActivity.isGroupDialog()) {
            messItem = SMessageBuilder.newBuilder()
                    .setTag("sendfile")
                    .setSender(account.getLogin())
                    .setReceiver(opponent.getLogin())
                    .setDatetime(senddate)
                    .setType("file")
                    .setMessage(file.getName())
                    .setReceivedStatus("sending")
                    .setIsEncrypted(false)
                    .setFilePreview(prev)
                    .setFilepath(file.getPath())
                    .setId(Integer.MAX_VALUE)
                    .createSMessage(account);
            Log.d("FILE", messItem.toString());
        } else {
            messItem = SMessageBuilder.newBuilder()
                    .setTag("sendfile")
                    .setSender(account.getLogin())
                    .setReceiver(MainActivity.getContactsLogin())
                    .setDatetime(senddate)
                    .setType("file")
                    .setMessage(file.getName())
                    .setReceivedStatus("sending")
                    .setIsEncrypted(false)
                    .setFilePreview(prev)
                    .setFilepath(file.getPath())
                    .setId(Integer.MAX_VALUE)
                    .createSMessage(account);
        }

        // Request code 3 swaps the tag from "sendfile" to "load_taken_photo_and_delete".
        if (requestCode == 3) {
            messItem.setTag("load_taken_photo_and_delete");
        }
        // All three encrypted codes mark the message as encrypted, which routes it to the crypto
        // buffer in FileUploadingProcess.notifyChats. The DOWNLOADED status set here is replaced
        // with DOWNLOADING by uploadImage in both of its branches.
        AppState.SendCode code = AppState.getUploadCode();
        if (code == AppState.SendCode.GROUP_ENCRYPTION
                || code == AppState.SendCode.SIMPLE_ENCRYPTION
                || code == AppState.SendCode.P2P_ENCRYPTION) {
            messItem.setDownloadStatus(SMessage.DownloadStatus.DOWNLOADED);
            messItem.setEncrypted(true);
        }
        messItem.setMessage(file.getName());

        return messItem;
    }

    public static Bitmap getBitmapPicture(int width, int heigth, String picturePath, Context context, boolean scale){

        ImageResizeManager imageManagerForPictureToSend = new ImageResizeManager(context, width, heigth);

        return imageManagerForPictureToSend.getFromFile(picturePath);

    }

    /**
     * The later setTimeZone replaces GMT, so the text is formatted in the device's default zone as
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentStringTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d = new Date();
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(d);
    }

    /**
     * Without EXIF saving, it simply JPEG-compresses the scaled bitmap. With EXIF saving, it reads
     * EXIF from the source, writes the compressed JPEG to temp.exif under SafeUM/Upload on
     * external storage, writes the EXIF into that file, and reads the whole file back.
     */
    public static byte[] getImage(String path, Context context){

        if (!StaticData.SAVE_EXIF){
            return getCompressedBytes(getBitmapPicture(1280, 1280, path, context, true));
        }else{

            try{
                ExifHelper exifHelper;
                exifHelper = new ExifHelper();
                exifHelper.createInFile(path);
                exifHelper.readExifData();

                File tempPath = new File( Environment.getExternalStorageDirectory() + "/SafeUM/Upload/" + "temp.exif");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(tempPath);
                    fos.write(getCompressedBytes(getBitmapPicture(1280, 1280, path, context, false)));
                } finally {
                    if ( fos != null) {
                        fos.close();
                    }
                }

                exifHelper.createOutFile(tempPath.getAbsolutePath());
                exifHelper.writeExifData();

                //преобразование файла в массив байт
                File compressedImage = new File(tempPath.getAbsolutePath());
                // The buffer is sized from the file length cast to int and filled by a single read
                // call.
                byte[] bFile = new byte[(int) compressedImage.length()];

                FileInputStream fileInputStream = null;
                try {

                    fileInputStream = new FileInputStream(compressedImage);
                    fileInputStream.read(bFile);

                } finally {
                    if ( fileInputStream != null) {
                        fileInputStream.close();
                    }
                }
                return bFile;

            }catch (Exception e){
                Utils.writeLog("error: FilesUtiles.class linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
                return null;
            }
        }
    }

    public static byte[] getCompressedBytes(Bitmap bitmapPictureToSend){
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        //качество сжатия 90. Для любительских целей сойдет
        bitmapPictureToSend.compress(Bitmap.CompressFormat.JPEG, 90, bao);
        return bao.toByteArray();
    }

    /**
     * This overload uses ImageManager rather than ImageResizeManager. It scales and applies
     * orientation, but neither resizes nor crops.
     */
    public static Bitmap getBitmapPicture(int width, int heigth, String picturePath, Context context){

        ImageManager imageManagerForPictureToSend = new ImageManager(context, width, heigth);

        //контекст + WIDTH + HEIGHT
        return imageManagerForPictureToSend.setIsScale(true).setIsResize(false).setIsCrop(false).setUseOrientation(true).getFromFile(picturePath);

    }



}
