/*
 * Wires the chat screen's attach-file panel. One button toggles the panel, and its entries start a
 * gallery pick through the crop library or a camera capture into a newly generated file. The
 * camera listeners store that file in tempFilePath and launch with request code 2 or 3.
 * onActivityResult later matches the code, resolves the image path and hands it to uploadImage,
 * which sets the current account and receiver on the shared FileUploadingProcess before uploading.
 * Errors while handling results or uploading are reported through EventController and not thrown
 * on.
 */
package im.sum.viewer.messages.chatcomponents.files;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.common.base.Preconditions;
import com.soundcloud.android.crop.Crop;

import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.argument.ErrorArgs;
import im.sum.permissions.PermissionHelper;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.filesutiles.FileUploadingProcess;
import im.sum.viewer.messages.ChatMessagesActivity;

import java.io.File;

import static im.sum.store.SUMApplication.app;

public class FileComponents {

    /**
     * Request codes sent with startActivityForResult and matched again in onActivityResult, so
     * each must stay distinct, including from Crop.REQUEST_PICK.
     */
    public static int RESULT_LOAD_IMAGE = 1;
    public static int RESULT_LOAD_TAKEN_PHOTO = 2;
    public static int RESULT_LOAD_TAKEN_PHOTO_AND_DELETE = 3;
    private final ChatMessagesActivity activity;
    /**
     * A single instance serves every upload. uploadImage resets its hidden flag, account and
     * receiver before each call.
     */
    public FileUploadingProcess uploadProcess;
    /**
     * Set by the camera listeners before the camera starts and read back in onActivityResult,
     * because the capture is written to this file and not returned in the result.
     */
    public File tempFilePath;
    public ImageButton sendFile;
    public LinearLayout downLinearLayout;
    public LinearLayout sendPictureLl;
    public LinearLayout sendAndRemoveLl;
    public LinearLayout sendCameraPhotoLl;


    public FileComponents(ChatMessagesActivity activity) {
        this.activity = activity;
        uploadProcess = new FileUploadingProcess(activity);
        sendFile = (ImageButton) activity.findViewById(R.id.sendFile);
        downLinearLayout = (LinearLayout) activity.findViewById(R.id.downLinearLayout);
        sendPictureLl = (LinearLayout) activity.findViewById(R.id.sendPictureLl);
        sendAndRemoveLl = (LinearLayout) activity.findViewById(R.id.sendAndRemoveLl);
        sendCameraPhotoLl = (LinearLayout) activity.findViewById(R.id.sendCameraPhotoLl);
        sendFile.setOnClickListener(sendFileListener);
        sendPictureLl.setOnClickListener(sendPictureListener);
        sendAndRemoveLl.setOnClickListener(sendAndRemove);
        sendCameraPhotoLl.setOnClickListener(sendCameraListenerLL);
    }

    public boolean isFilePanelVisible() {
        // INVISIBLE counts as hidden; only VISIBLE returns true.
        return downLinearLayout.getVisibility() == View.VISIBLE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d("ExtractFile", data + "reques: " + requestCode + " resultCode: " + resultCode);
            // Gallery picks need non-null data to resolve the path. The second argument passed on
            // is Activity.RESULT_OK, not a request code.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
                String mImagePath = Utils.getPicturePath(data, app());
                uploadImage(mImagePath, resultCode);
            }

            // Results from the crop library's image picker resolve their path the same way.
            if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
                String mImagePath = Utils.getPicturePath(data, app());
                uploadImage(mImagePath, resultCode);
            }


            // Only code 2 adds the captured photo to the media store through a scan broadcast;
            // code 3 skips that step.
            if (requestCode == RESULT_LOAD_TAKEN_PHOTO && resultCode == Activity.RESULT_OK) {
                Log.d("CameraTest", "tempFilePath: " + tempFilePath);
                if (tempFilePath != null)
                    galleryAddPic(tempFilePath.getAbsolutePath());
            }

            // Both camera codes upload tempFilePath and pass the request code on as the second
            // argument, so uploadProcess receives 2 or 3. A null tempFilePath throws here and is
            // caught below.
            if (requestCode == RESULT_LOAD_TAKEN_PHOTO  && resultCode == Activity.RESULT_OK || requestCode == RESULT_LOAD_TAKEN_PHOTO_AND_DELETE && resultCode == Activity.RESULT_OK) {
                uploadImage(tempFilePath.getAbsolutePath(), requestCode);
            }


        } catch (Exception ex) {
            // A failure becomes an ERROR event naming MainActivity as its source, and the result
            // handler returns normally.
            EventController.getInstance().onEvent(EventType.ERROR, ErrorArgs.newBuilder()
                    .exception(ex)
                    .reason(ex.getMessage())
                    .sorces(MainActivity.class)
                    .build());
        }
    }

    public View.OnClickListener sendPictureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts the picker, which answers with Crop.REQUEST_PICK, and hides the panel right
            // away without waiting for the result.
            Crop.pickImage(activity);
            downLinearLayout.setVisibility(View.GONE);
        }
    };

    public void uploadImage(String mImagePath, int resultCode) {
        try {
            // Hidden follows the chat's history-disabled setting. The receiver is whatever login
            // and group flag MainActivity holds at this moment.
            uploadProcess.setHidden(ChatMessagesActivity.isHistoryDisabled());
            uploadProcess.setAccount(app().getAccountManager().getCurrentAccount());
            uploadProcess.setReceiver(MainActivity.getContactsLogin(), MainActivity.isGroupDialog());
            uploadProcess.uploadImage(mImagePath, resultCode);
        } catch (Exception ex) {
            // An error is logged as a debug event with the path and code, and the caller is not
            // told that the upload failed.
            EventController.e(DebugArg.newBuilder().type(DebugType.OTHER).additional("uploadImage: " + mImagePath + " " + resultCode).exception(ex).build());
        }
    }

    private void galleryAddPic(String mCurrentPhotoPath) {
        // Broadcasts a media scanner request for the file URI so the photo appears in the device
        // gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        app().getApplicationContext().sendBroadcast(mediaScanIntent);
    }

    public void filePanelGone() {
        downLinearLayout.setVisibility(View.GONE);
    }



    public View.OnClickListener sendFileListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BaseActivity.IS_STILL_IN_APPLICATION = true;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Toggles between GONE and VISIBLE, and an INVISIBLE panel is left as it is. While the
            // panel opens, always-scroll mode keeps the list at its end.
            if (downLinearLayout.getVisibility() == View.GONE) {
                downLinearLayout.setVisibility(View.VISIBLE);
                activity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            } else if (downLinearLayout.getVisibility() == View.VISIBLE) {
                downLinearLayout.setVisibility(View.GONE);
            }
        }
    };

    public View.OnClickListener sendAndRemove = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Permission is requested here, but the camera below starts only if permission is
            // already granted. Otherwise this tap just closes the panel.
            PermissionHelper.getPermission(activity, Manifest.permission.CAMERA);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A null path from generateUploadPicturePath throws NullPointerException before any
            // intent is sent.
            tempFilePath = Preconditions.checkNotNull(Utils.generateUploadPicturePath());


            // Before Lollipop a plain file URI is passed. Newer versions get a content URI from
            // FileProvider, whose authority (package name plus ".provider") must match the
            // provider declared in the manifest.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFilePath));
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", tempFilePath));
            }

            // resolveActivity returns null when no app can handle image capture, and the generic
            // error dialog is shown in that case.
            if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {

                if (PermissionHelper.isPermissionGranted(activity, Manifest.permission.CAMERA))
                    activity.startActivityForResult(cameraIntent, RESULT_LOAD_TAKEN_PHOTO_AND_DELETE);

            } else {
                String dialogTitle = SUMApplication.app().getResources().getString(R.string.common_error_title);
                String dialogMsg = SUMApplication.app().getResources().getString(R.string.common_error_message);
                OkDialog okDialog = new OkDialog(activity, dialogTitle, dialogMsg);
                okDialog.show();
            }

            downLinearLayout.setVisibility(View.GONE);
            BaseActivity.IS_STILL_IN_APPLICATION = true;
        }
    };


    public View.OnClickListener sendCameraListenerLL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same flow as sendAndRemove, but launched with RESULT_LOAD_TAKEN_PHOTO, so the result
            // also triggers a gallery scan.
            PermissionHelper.getPermission(activity, Manifest.permission.CAMERA);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tempFilePath = Preconditions.checkNotNull(Utils.generateUploadPicturePath());

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFilePath));
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", tempFilePath));
            }

            if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {

                if (PermissionHelper.isPermissionGranted(activity, Manifest.permission.CAMERA))
                    activity.startActivityForResult(cameraIntent, RESULT_LOAD_TAKEN_PHOTO);

            } else {
                String dialogTitle = SUMApplication.app().getResources().getString(R.string.common_error_title);
                String dialogMsg = SUMApplication.app().getResources().getString(R.string.common_error_message);
                OkDialog okDialog = new OkDialog(activity, dialogTitle, dialogMsg);
                okDialog.show();
            }

            downLinearLayout.setVisibility(View.GONE);
            BaseActivity.IS_STILL_IN_APPLICATION = true;
        }
    };

    public void setSendFileEnabled(boolean enabled){
        sendFile.setEnabled(enabled);
    }
}
