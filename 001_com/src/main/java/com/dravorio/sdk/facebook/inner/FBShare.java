/*
 * Opens the Facebook share dialog for links and photos from one shared instance, and reports each
 * outcome to the caller's listener with code 0 on success, 41002 on cancel and 41003 on error.
 * Both share paths first run checkEnvironment, which initializes the inherited base and requests
 * an access token if none is held. Each then builds a new ShareDialog and registers its callback
 * on the inherited mCallbackManager. A photo can come as raw bytes, which are decoded in place, or
 * as a URL, which is downloaded and shrunk on a worker thread before it reaches the Bitmap
 * overload.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dravorio.sdk.facebook.PZFacebookHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class FBShare extends FBBase
{
    /**
     * Created lazily by getInstance under double-checked locking and never reset.
     */
    private static FBShare _instance = null;
    /**
     * Replaced on every share call, so it only holds the dialog whose callback was registered most
     * recently.
     */
    private ShareDialog shareDialog = null;

    private FBShare()
    {}

    public static FBShare getInstance()
    {
        if (_instance == null) {
            synchronized (FBShare.class) {
                if (_instance == null) _instance = new FBShare();
            }
        }
        return _instance;
    }

    /**
     * The empty body means login results delivered to this class cause no action, and a share
     * shows its dialog right after checkEnvironment returns.
     */
    @Override
    protected void handleLoginFinish(int errorCode, String message, AccessToken accessToken) {

    }

    public void shareLink(Activity activity, final String linkUrl, final String quote, final PZFacebookHelper.ShareLinkListener shareLinkListener) {
        Log.i(TAG, "Call shareLink. linkUrl=" + linkUrl + ", quote=" + quote);
        // Runs before the dialog is built, so the base is initialized and a token is requested
        // when none is held.
        checkEnvironment(activity);

        FacebookCallback<Sharer.Result> shareLinkCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (shareLinkListener != null) shareLinkListener.shareLinkCallback(0, "Share link successful !");
            }

            @Override
            public void onCancel() {
                if (shareLinkListener != null) shareLinkListener.shareLinkCallback(41002, "Share link cancel !");

            }

            @Override
            public void onError(FacebookException error) {
                if (shareLinkListener != null) shareLinkListener.shareLinkCallback(41003, error.getMessage());
            }
        };

        shareDialog = null;
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(mCallbackManager, shareLinkCallback);

        // When the dialog cannot show this content type, nothing is shown and the listener is
        // never called, so the caller gets no result at all.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(linkUrl))
                    .setQuote(quote)
                    .build();
            shareDialog.show(content);
        }
    }

    public void sharePhoto(final Activity activity, byte[] imageData, int length, final String imageUrl, final String caption, final PZFacebookHelper.SharePhotoListener sharePhotoListener) {
        Log.i(TAG, "Call sharePhoto.imageData=" + imageData + ", length=" + length + ", imageUrl=" + imageUrl +", caption="+caption);

        // Inline bytes win over the URL, and length limits how many bytes are decoded. If the
        // bytes are null or empty and the URL is empty, the method returns without calling the
        // listener.
        if (imageData != null && length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, length);
            sharePhoto(activity, image, caption, sharePhotoListener);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            // The download runs on a new thread because Android rejects network access on the main
            // thread, so the error callback below fires on that worker thread.
            new Thread(new Runnable() {
                public void run() {
                    Bitmap image = null;
                    try {
                        URL url = new URL(imageUrl);
                        InputStream is = url.openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        image = FBShare.compressImage(bitmap); // 压缩到100以下
                        sharePhoto(activity, image, caption, sharePhotoListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A bad URL, a network error, or a null bitmap from a failed decode (which
                        // makes compressImage throw) is each reported as 41003 with the exception
                        // message.
                        if (sharePhotoListener != null) sharePhotoListener.sharePhotoCallback(41003, e.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Shares an already decoded bitmap, and is reached either directly by callers or from the byte
     * and URL paths above.
     */
    public void sharePhoto(Activity activity, Bitmap bitmap, String caption, final PZFacebookHelper.SharePhotoListener sharePhotoListener) {
        checkEnvironment(activity);

        FacebookCallback<Sharer.Result> sharePhotoCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (sharePhotoListener != null) sharePhotoListener.sharePhotoCallback(0, "Share photo successful !");
            }

            @Override
            public void onCancel() {
                if (sharePhotoListener != null) sharePhotoListener.sharePhotoCallback(41002, "Share photo cancel !");
            }

            @Override
            public void onError(FacebookException error) {
                if (sharePhotoListener != null) sharePhotoListener.sharePhotoCallback(41003, error.getMessage());
            }
        };

        shareDialog = null;
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(mCallbackManager, sharePhotoCallback);

        // As with links, if the photo dialog is unsupported then no dialog opens and no callback
        // fires.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .setCaption(caption)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            shareDialog.show(content);
        }
    }

    // 压缩图片到100k以下
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Quality falls 100, 90, and so on down to 0, and the loop ends once the size in whole
        // kilobytes is 100 or less, or after the pass at quality 0. Because of integer division,
        // 103,000 bytes gives 100 and already passes, while 103,500 bytes gives 101 and forces
        // another pass. The limit applies to the JPEG bytes, not to the memory of the bitmap
        // decoded back from them.
        int options = 100;
        // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 100 && options >= 0) {
            // 重置baos即清空baos
            baos.reset();
            // 这里压缩options%，把压缩后的数据存放到baos中
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // 每次都减少10
            options -= 10;
        }
        // 把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // 把ByteArrayInputStream数据生成图片
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Called at the start of every share. Once initialized is true, initialize is skipped, and a
     * token is requested only while mAccessToken is still null.
     */
    private void checkEnvironment(Activity activity) {
        if (!initialized) super.initialize(activity);
        if (mAccessToken == null) super.acquireValidAccessToken(activity,false, false);
    }
}
