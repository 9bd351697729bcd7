/*
 * Asks the user, after a social re-login returned a different account, whether to keep it or to
 * log in again. Each button closes the top window and passes the choice to ObterexAccount. The
 * view is inflated once per class load and shared by every instance, and back cannot dismiss the
 * window.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Shown when the social account logged in again is not the one the session was bound to: go on
 * with the new one, or log in to the platform again.
 */
public class AccountMismatchWindow extends BaseWindow {

    /**
     * Inflated in the static initializer with the activity current when the class is first used.
     * Later instances reuse this view, and each constructor sets the click listeners again,
     * replacing earlier ones.
     */
    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_account_mismatch"), null);
    }

    public AccountMismatchWindow() {
        super(view, WindowId.AccountMismatch);
        Activity activity = ContextUtils.getCurrentActivity();
        Button continueBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_continue_button"));
        Button cancelBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_cancel_button"));

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window closes before the account module hears the choice.
                WindowManager.getInstance().closeTopWindow();
                ObterexAccount.getInstance().onAccountMismatchContinue();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().closeTopWindow();
                ObterexAccount.getInstance().onAccountMismatchCancel();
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
