/*
 * Builds the user-center panel: an fpid line and up to five action buttons, each shown or hidden
 * by a flag of the account singleton. Bind and logout call straight into the account, and switch
 * account and change password push their own windows on the window manager's stack. The fanpage
 * button opens the account's URL with an ACTION_VIEW intent. The view is inflated once,
 * statically, and shared. The constructor only wires the listeners, and reload refreshes the text
 * and visibility; the window manager calls reload whenever the window comes back on top.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * The logged-in user's account: the fpid and, as the account config enables them, bind, switch
 * account, change password, logout and the fanpage. Closing it reaches the app as
 * onCloseUserCenter.
 */
public class UserCenterWindow extends BaseWindow {

    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_user_center"), null);
    }

    private TextView fpidText;
    private Button bindBtn, switchBtn, changePasswordBtn, logoutBtn, fanpageBtn;

    public UserCenterWindow() {
        super(view, WindowId.UserCenter);
        // The variable is final so the fanpage listener can capture it, which means that listener
        // starts the activity that was current when this window was built, not the one current at
        // click time.
        final Activity activity = ContextUtils.getCurrentActivity();
        fpidText = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_fpid"));
        bindBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_user_center_bind_button"));
        switchBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_user_center_switch_button"));
        changePasswordBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_user_center_change_password_button"));
        logoutBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_user_center_logout_button"));
        fanpageBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_user_center_fanpage_button"));
        // Closing through this button goes through closeTopWindow, which for this window also runs
        // the account's queued jobs and onCloseUserCenter.
        Button closeBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_close_button"));

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().bind();
            }
        });
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a SwitchAccount window is already on the stack, showWindow drops everything
                // above it and reloads it rather than making a second one.
                WindowManager.getInstance().showWindow(WindowId.SwitchAccount);
            }
        });
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.ChangePassword);
            }
        });
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObterexAccount.getInstance().logout();
            }
        });
        fanpageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from the account at click time, so a changed fanpage URL takes
                // effect without a reload.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ObterexAccount.getInstance().getFanpageUrl())));
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().closeTopWindow();
            }
        });
        reload();
    }

    @Override
    public void reload() {
        Activity activity = ContextUtils.getCurrentActivity();
        ObterexAccount account = ObterexAccount.getInstance();
        ObterexSession session = account.getSession();
        String text = activity.getString(ResourceUtils.getStringId(activity, "dd__account_fpid"));
        // This is the same {} replacement as in the switch window: a template "ID: {}" with fpid
        // 42 yields "ID: 42".
        fpidText.setText(text.replaceAll("\\{\\}", String.valueOf(session.getFpid())));
        // GONE rather than INVISIBLE means hidden buttons take no space and the remaining ones
        // close up.
        bindBtn.setVisibility(account.isEnableBindAccountInUserCenter() ? View.VISIBLE : View.GONE);
        switchBtn.setVisibility(account.isEnableSwitchAccountInUserCenter() ? View.VISIBLE : View.GONE);
        // Only an account with a password can change it.
        changePasswordBtn.setVisibility(account.isEnableChangePassword()
                && session.getAccountType() == ObterexAccountType.Email ? View.VISIBLE : View.GONE);
        logoutBtn.setVisibility(account.isEnableLogoutInUserCenter() ? View.VISIBLE : View.GONE);
        fanpageBtn.setVisibility(account.isEnableFanpage() ? View.VISIBLE : View.GONE);
    }
}
