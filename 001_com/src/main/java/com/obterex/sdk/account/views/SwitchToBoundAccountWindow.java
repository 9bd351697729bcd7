/*
 * Asks the user whether to log in again with the social platform the restored session used, or to
 * go on as a guest. The message names that platform from the session's account type. As with the
 * other account windows, the layout is inflated once per class load from the then-current activity
 * and is shared by every instance. The class overrides no reload, so the message text is set only
 * in the constructor.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Shown when a restored session was logged in with a social account: log in with that platform
 * again, or go on with the account as a guest.
 */
public class SwitchToBoundAccountWindow extends BaseWindow {

    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_switch_to_bound_account"), null);
    }

    public SwitchToBoundAccountWindow() {
        super(view, WindowId.SwitchToBoundAccount);
        Activity activity = ContextUtils.getCurrentActivity();
        TextView message = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_message"));
        Button loginBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_continue_button"));
        Button cancelBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_cancel_button"));

        String text = activity.getString(ResourceUtils.getStringId(activity, "fp__account_switch_to_bound_account"));
        // The enum constant's name fills the {} placeholder as written, so the Email type gives
        // the word "Email".
        message.setText(text.replaceAll("\\{\\}", ObterexAccount.getInstance().getSession().getAccountType().name()));

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons pop this window before calling the account, so any window the
                // account shows next lands on a stack without it.
                WindowManager.getInstance().closeTopWindow();
                ObterexAccount.getInstance().socialReLogin();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().closeTopWindow();
                ObterexAccount.getInstance().onSwitchToSocialLoginCancel();
            }
        });
    }

    /**
     * One of the two buttons must be chosen.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return false;
    }
}
