/*
 * Shows the current user's fpid and a confirm button, and confirming logs the current account out
 * and then starts a new login. The layout is inflated once, in a static initializer, from whatever
 * activity is current when the class loads, and every instance reuses that same view. The
 * constructor wires the button and fills the text through reload, which the window manager calls
 * again whenever this window returns to the top.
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
 * Switching account: the current account is logged out and the login window offers every way to
 * log in to another one.
 */
public class SwitchAccountWindow extends BaseWindow {

    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_switch_account"), null);
    }

    private TextView fpidText;

    public SwitchAccountWindow() {
        super(view, WindowId.SwitchAccount);
        Activity activity = ContextUtils.getCurrentActivity();
        fpidText = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_fpid"));
        Button switchBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_switch_confirm_button"));
        // A null transformation method shows the button label exactly as written, without the
        // theme's transformation such as all caps.
        switchBtn.setTransformationMethod(null);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs before login, and this listener closes no window itself.
                ObterexAccount.getInstance().logout();
                ObterexAccount.getInstance().login();
            }
        });
        reload();
    }

    @Override
    public void reload() {
        Activity activity = ContextUtils.getCurrentActivity();
        String text = activity.getString(ResourceUtils.getStringId(activity, "dd__account_fpid"));
        // The string resource holds a {} placeholder that the fpid replaces. replaceAll takes a
        // regex, hence the escaped braces, and it replaces every {} in the text, so a template
        // "ID: {}" with fpid 123 becomes "ID: 123".
        fpidText.setText(text.replaceAll("\\{\\}", String.valueOf(ObterexAccount.getInstance().getSession().getFpid())));
    }
}
