/*
 * Connects the Forum library to a Delegate supplied by the caller, through one shared instance.
 * Only setForumDelegate installs a listener with the library, so callbacks reach the delegate only
 * after it has run. That listener forwards show, dismiss, article-posted and video events.
 * startNaverForum and the publish methods take the current activity and open the forum home or its
 * write screen on the UI thread.
 */
package com.obterex.sdk.social.naver;

import android.app.Activity;

import com.obterex.sdk.utils.ContextUtils;

import standin.forum.Forum;

/**
 * Opens the game's forum over the current activity and reports what happens there to the
 * delegate.
 */
public class ObterexNaverHelper {

    /**
     * Callbacks the game implements to hear about activity in the forum.
     */
    public interface Delegate {
        void onForumSDKShow();

        void onForumSDKDismiss();

        void onForumClickAppSchemeBanner(String appScheme);

        void onForumJoined();

        void onForumPostedArticle(int menuId, int imageCount, int videoCount);

        void onForumPostedComment(int articleId);

        void onForumVoted(int articleId);

        void onForumScreenShot();

        void onForumVideo(String videoUri);
    }

    private static final ObterexNaverHelper instance = new ObterexNaverHelper();
    /**
     * The listener reads this field when a callback fires rather than capturing it, so a later
     * setForumDelegate call sends all later callbacks to the new delegate.
     */
    private Delegate delegate;

    public static ObterexNaverHelper getInstance() {
        return instance;
    }

    public void setForumDelegate(Delegate forumDelegate) {
        delegate = forumDelegate;
        // Each call replaces the library's listener with a new one bound to this instance.
        Forum.setListener(new Forum.Listener() {
            @Override
            public void onShow() {
                delegate.onForumSDKShow();
            }

            @Override
            public void onDismiss() {
                delegate.onForumSDKDismiss();
            }

            @Override
            public void onPostedArticle(int menuId, int imageCount, int videoCount) {
                delegate.onForumPostedArticle(menuId, imageCount, videoCount);
            }

            @Override
            public void onVideo(String videoUri) {
                delegate.onForumVideo(videoUri);
            }
        });
    }

    public void startNaverForum() {
        // The activity is taken here and posted to its UI thread, so this can be called from any
        // thread and the same activity opens the forum.
        final Activity activity = ContextUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Forum.startHome(activity);
            }
        });
    }

    public void publishForum() {
        // Passes no attachment at all.
        write(null, null);
    }

    public void publishForumWithImage(String imageUri) {
        write(imageUri, null);
    }

    public void publishForumWithVideo(String videoUri) {
        write(null, videoUri);
    }

    /**
     * Used by the three publish methods, which set either one of imageUri and videoUri or neither.
     */
    private void write(final String imageUri, final String videoUri) {
        final Activity activity = ContextUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Forum.startWrite(activity, imageUri, videoUri);
            }
        });
    }
}
