/*
 * Offers the two email paths by opening either the email login window or the register window
 * through WindowManager. It sends no request itself.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * The email account choice: log in with an email account or register a new one.
 */
public class EmailAccountWindow extends BaseWindow {

    /**
     * Inflated once, with the activity current when the class is first loaded, and shared by all
     * instances; each constructor sets the two click listeners again.
     */
    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_email_account"), null);
    }

    public EmailAccountWindow() {
        super(view, WindowId.EmailAccount);
        final Activity activity = ContextUtils.getCurrentActivity();
        TextView emailLoginClickable = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_login_clickable"));
        TextView registerClickable = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_register_clickable"));

        emailLoginClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This window stays below the one it opens, so closing that one brings this window
                // back.
                WindowManager.getInstance().showWindow(WindowId.EmailLogin);
            }
        });

        registerClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.Register);
            }
        });
    }
}
