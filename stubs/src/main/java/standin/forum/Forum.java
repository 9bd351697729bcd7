/*
 * Stand-in for the forum service (the community/forum SDK that ObterexNaverHelper hands on to):
 * not the vendor's SDK. It keeps one board of articles on this machine, shows its home and its
 * write screen as dialogs over the game's activity, takes posts (text, image, video) and reports
 * what happened to the listener.
 */
package standin.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public final class Forum {

    /** The board every article goes to. */
    public static final int MENU_ID = 1;

    public interface Listener {
        void onShow();

        void onDismiss();

        void onPostedArticle(int menuId, int imageCount, int videoCount);

        void onVideo(String videoUri);
    }

    /** An article on the board. */
    public static final class Article {
        public final int id;
        public final String text;
        public final String imageUri;
        public final String videoUri;

        Article(int id, String text, String imageUri, String videoUri) {
            this.id = id;
            this.text = text;
            this.imageUri = imageUri;
            this.videoUri = videoUri;
        }

        @Override
        public String toString() {
            return "#" + id + " " + text + (imageUri != null ? " [image " + imageUri + "]" : "")
                    + (videoUri != null ? " [video " + videoUri + "]" : "");
        }
    }

    private static final List<Article> articles = new ArrayList<>();
    private static Listener listener;

    private Forum() {
    }

    public static void setListener(Listener forumListener) {
        listener = forumListener;
    }

    public static List<Article> articles() {
        synchronized (articles) {
            return new ArrayList<>(articles);
        }
    }

    /** The forum home: the board's articles; "Write" opens the write screen. */
    public static void startHome(final Activity activity) {
        StringBuilder board = new StringBuilder();
        for (Article article : articles()) {
            board.append(article).append('\n');
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Forum")
                .setMessage(board.length() == 0 ? "No articles yet" : board.toString())
                .setPositiveButton("Write", (d, which) -> startWrite(activity, null, null))
                .setNegativeButton("Close", null)
                .create();
        show(dialog);
    }

    /** The write screen: a text field, with the given image or video attached; "Post" posts. */
    public static void startWrite(Activity activity, final String imageUri, final String videoUri) {
        final EditText text = new EditText(activity);
        text.setId(android.R.id.edit);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Write an article")
                .setMessage(imageUri != null ? "Image: " + imageUri : videoUri != null ? "Video: " + videoUri : null)
                .setView(text)
                .setPositiveButton("Post", (d, which) -> post(text.getText().toString(), imageUri, videoUri))
                .setNegativeButton("Cancel", null)
                .create();
        show(dialog);
    }

    private static void show(AlertDialog dialog) {
        dialog.setOnDismissListener((DialogInterface d) -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onShow();
        }
    }

    private static void post(String text, String imageUri, String videoUri) {
        Article article;
        synchronized (articles) {
            article = new Article(articles.size() + 1, text, imageUri, videoUri);
            articles.add(article);
        }
        System.out.println("forum posted " + article);
        if (listener != null) {
            listener.onPostedArticle(MENU_ID, imageUri != null ? 1 : 0, videoUri != null ? 1 : 0);
            if (videoUri != null) {
                listener.onVideo(videoUri);
            }
        }
    }
}
