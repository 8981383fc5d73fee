/*
 * Shows a contact's large avatar in a full-screen activity. onCreate starts a spinner and sends an
 * AvatarBigRequest for the login from MainActivity.getContactsLogin. onBackground decodes the
 * image into a field, and onSuccess shows it or the small white default. A timeout is retried
 * while attemptCount allows, then the default is shown. The close button finishes the activity.
 */
package im.sum.viewer.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.configuration.Resources;
import im.sum.data_types.api.contact.contactlist.AvatarBigRequest;
import im.sum.data_types.api.contact.contactlist.AvatarBigResponse;
import im.sum.data_types.api.contact.contactlist.AvatarRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class AvatarViewer extends BaseActivity {

    ImageView avatarImageView;
    ImageButton buttonBack;
    CircularProgressView progressView;
    /**
     * Counts the sends still allowed, including the first one.
     */
    int attemptCount;
    Account account = SUMApplication.app().getAccountManager().getCurrentAccount();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_viewer);
        // With 2, the first send leaves 1. The first timeout re-sends and drops it to 0, and a
        // second timeout shows the default avatar.
        attemptCount = 2;
        avatarImageView = (ImageView) findViewById(R.id.image1);
        buttonBack = (ImageButton) findViewById(R.id.close);
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.startAnimation();

        AvatarBigRequest avatarBigRequest = new AvatarBigRequest();
        avatarBigRequest.setCallBack(onAvatarCallBack);
        // The login is set under AvatarRequest's WHOSE_AVATAR key even though the request is an
        // AvatarBigRequest.
        avatarBigRequest.setParameters(AvatarRequest.Struct.WHOSE_AVATAR, MainActivity.getContactsLogin());
        avatarBigRequest.execute(account.getConnections().getContactsClient());
        attemptCount--;

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarViewer.this.finish();
            }
        });
    }

    private AbstractInvoker<AvatarBigResponse> onAvatarCallBack = new AbstractInvoker<AvatarBigResponse>() {
        // Filled in onBackground and read in onSuccess. It stays null if the response failed, was
        // empty or could not be decoded.
        private BitmapDrawable avatar;

        @Override
        public void onBackground(AvatarBigResponse response) {
            if (response.isSuccess() && !response.isEmpty()) {
                avatar = decodeAvatar(response);
            }
        }

        @Override
        public void onSuccess(AvatarBigResponse response) {
            if (avatarImageView != null && progressView != null) {
                // A null avatar or empty response falls back to the small white default, and the
                // spinner is hidden in either case.
                if (!response.isEmpty() && avatar != null) avatarImageView.setImageDrawable(avatar);
                else avatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
                progressView.setVisibility(View.GONE);
                avatarImageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(AvatarBigResponse response) {
            if (avatarImageView != null && progressView != null) {
                avatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
                progressView.setVisibility(View.GONE);
                avatarImageView.setVisibility(View.VISIBLE);
            }
        }

        // Retries while attempts remain, otherwise shows the default avatar.
        @Override public void onResponseTimeOut(AbstractJMessage request) {
            if (attemptCount > 0) {
                request.execute(account.getConnections().getContactsClient());
                attemptCount--;
            } else {
                // The timeout path changes views, so it posts the change to the UI thread.
                AvatarViewer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (avatarImageView != null && progressView != null) {
                            avatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
                            progressView.setVisibility(View.GONE);
                            avatarImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };

    /**
     * Decodes the Base64 DATA parameter with a 17408-byte scratch buffer. It returns null when
     * decoding throws or yields no bitmap.
     */
    private BitmapDrawable decodeAvatar(AvatarBigResponse response) {
        BitmapDrawable avatar;
        try {
            byte[] byteArrayForBitmap = new byte[16*1024+1*1024];
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inTempStorage = byteArrayForBitmap;
            byte[] avatarByteArray = Base64.decode(response.getParameter(AvatarBigResponse.Struct.DATA), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarByteArray, 0, avatarByteArray.length, opt);
            avatar = bitmap != null ? new BitmapDrawable(null, bitmap) : null;

        } catch (Exception e) {
            Log.d("AvatarReques", " catch" + response.isEmpty());
            avatar = null;
        }
        return avatar;
    }
}
