/*
 * Walks a forum video post through ObterexNaverWrapper. Publishing shows a dialog on the main
 * looper; the test types text into its edit field and presses the positive button. The main looper
 * is then idled again, so the Unity messages and the Forum article exist before the asserts.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.sent;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.obterex.sdk.ObterexTestState;
import com.obterex.sdk.utils.ContextUtils;
import com.zalnerix.matchville.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.forum.Forum;

/** A post with a video through the forum's write screen. */
@RunWith(RobolectricTestRunner.class)
public class ObterexNaverWrapperTest {

    @Test
    public void postsAVideoArticle() throws Exception {
        ObterexTestState.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wrapper takes its activity from ContextUtils; no SDK install runs in this test.
        ContextUtils.setCurrentActivity(activity);
        ObterexNaverWrapper.setGameObject("Forum");

        ObterexNaverWrapper.publishForumWithVideo("content://media/2");
        // Idling runs the posted dialog work so getLatestDialog can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("A clip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sent("Forum.OnNaverForumShow("));
        // The posted article is reported with one video, no images and menu 1.
        assertTrue(sent("Forum.OnNaverForumPostedArticle({\"menuId\":1,\"imageCount\":0,\"videoCount\":1})"));
        assertTrue(sent("Forum.OnNaverForumVideo(content://media/2)"));
        assertTrue(sent("Forum.OnNaverForumDismiss("));
        // The newest article ends with the typed text followed by the video uri.
        assertTrue(Forum.articles().get(Forum.articles().size() - 1).toString().endsWith("A clip [video content://media/2]"));
    }
}
