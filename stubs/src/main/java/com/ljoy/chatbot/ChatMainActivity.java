/*
 * Stand-in for AIHelp's support screen (com.ljoy.chatbot): shows what it was opened for (the FAQs,
 * one FAQ, or the chat) and for which app and player. The app's manifest names it, as the AIHelp
 * library's manifest would.
 */
package com.ljoy.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ChatMainActivity extends Activity {

    public static final String SHOW_FAQS = "faqs";
    public static final String SHOW_SINGLE_FAQ = "single_faq";
    public static final String SHOW_ELVA = "elva";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String show = intent.getStringExtra("show");
        String text = SHOW_FAQS.equals(show) ? "FAQs"
                : SHOW_SINGLE_FAQ.equals(show) ? "FAQ " + intent.getStringExtra("faqId")
                : "Chat with " + intent.getStringExtra("userName");
        TextView view = new TextView(this);
        // This stub shows one line of text instead of AIHelp's FAQ and chat screens.
        view.setText(text + " (" + intent.getStringExtra("appId") + ")");
        setContentView(view);
    }
}
