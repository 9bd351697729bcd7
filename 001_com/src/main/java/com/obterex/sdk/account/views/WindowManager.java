/*
 * Keeps the account windows as a stack in a list, bottom first, and shows only the top one in a
 * single full-screen translucent dialog. showWindow and closeTopWindow change the list and then
 * call show, which rebuilds the dialog when the current activity has changed, moves the top view
 * into it, or dismisses it when the list is empty. The account reports results through the on*
 * methods, which toast errors, clear the stack on login or logout, or return to the user center.
 * onPause and onResume hide and reshow the dialog along with the activity.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The account windows as a stack shown over the current activity: the top window's view fills a
 * dialog, back closes the top window where it may be closed, and closing the last one closes the
 * dialog. The account's results reach the open windows through the on* forwarders.
 */
public class WindowManager {

    private static final WindowManager instance = new WindowManager();

    public static WindowManager getInstance() {
        return instance;
    }

    /**
     * Index 0 is the bottom and the last element is the window shown. No id appears twice, because
     * showWindow reuses an existing entry.
     */
    private final List<BaseWindow> windows = new ArrayList<BaseWindow>();
    /**
     * The dialog is null while no window is shown, and otherwise belongs to the activity it was
     * made for.
     */
    private Dialog dialog;

    public void showLogin() {
        showWindow(WindowId.MainLogin);
    }

    public void showEmailAccount() {
        showWindow(WindowId.EmailAccount);
    }

    public void showBind() {
        showWindow(WindowId.BindAccount);
    }

    public void showUserCenter() {
        showWindow(WindowId.UserCenter);
    }

    public void showSwitchToBoundAccount() {
        showWindow(WindowId.SwitchToBoundAccount);
    }

    public void showAccountMismatch() {
        showWindow(WindowId.AccountMismatch);
    }

    /**
     * Puts the window on top. A window already in the stack comes back on top, without the ones
     * above it.
     */
    public void showWindow(WindowId windowId) {
        // Example: with a stack of [MainLogin, EmailAccount, EmailLogin], showWindow(EmailAccount)
        // finds index 1, so EmailLogin is removed and EmailAccount reloads as the top.
        int index = indexOf(windowId);
        if (index >= 0) {
            while (windows.size() > index + 1) {
                windows.remove(windows.size() - 1);
            }
            windows.get(index).reload();
        } else {
            // New windows go on top, and the first window of a class also triggers that class's
            // static layout inflation.
            windows.add(createWindow(windowId));
        }
        show();
    }

    private BaseWindow createWindow(WindowId windowId) {
        switch (windowId) {
            case MainLogin:
                return new MainLoginWindow();
            case EmailAccount:
                return new EmailAccountWindow();
            case EmailLogin:
                return new EmailLoginWindow();
            case Register:
                return new RegisterWindow();
            case ResetPassword:
                return new ResetPasswordWindow();
            case BindAccount:
                return new BindAccountWindow();
            case BindAccountWithEmail:
                return new BindAccountWithEmailWindow();
            case SwitchAccount:
                return new SwitchAccountWindow();
            case UserCenter:
                return new UserCenterWindow();
            case ChangePassword:
                return new ChangePasswordWindow();
            case SwitchToBoundAccount:
                return new SwitchToBoundAccountWindow();
            case AccountMismatch:
                return new AccountMismatchWindow();
            default:
                throw new IllegalArgumentException("No window " + windowId);
        }
    }

    /**
     * Shows the top window's view in the dialog, or closes the dialog when no window is left.
     */
    private void show() {
        if (windows.isEmpty()) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            return;
        }
        Activity activity = ContextUtils.getCurrentActivity();
        // A dialog belongs to one activity. If the current activity has changed, the old dialog is
        // dismissed and a new one is made for the new activity.
        if (dialog == null || dialog.getOwnerActivity() != activity) {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
                @Override
                public void onBackPressed() {
                    onBack();
                }
            };
            // Not cancelable, so an outside tap cannot dismiss the whole dialog, and the back key
            // is routed to onBack through the override above.
            dialog.setCancelable(false);
        }
        View view = windows.get(windows.size() - 1).getView();
        // The views are static and shared, and a view may have only one parent. It is detached
        // from an earlier dialog's content first, because setContentView would otherwise throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        dialog.setContentView(view);
        dialog.show();
    }

    private void onBack() {
        // Windows whose canBeClosedByUser returns false, such as the switch-to-bound prompt,
        // ignore back.
        if (!windows.isEmpty() && windows.get(windows.size() - 1).canBeClosedByUser()) {
            closeTopWindow();
        }
    }

    /**
     * Closes the top window; the one below comes back on top. Closing the user center runs the
     * results it held back and tells the account.
     */
    public void closeTopWindow() {
        if (windows.isEmpty()) {
            return;
        }
        // The top window is popped before show, so the dialog then shows the window below it,
        // freshly reloaded, or closes if this was the last window.
        BaseWindow closed = windows.remove(windows.size() - 1);
        if (!windows.isEmpty()) {
            windows.get(windows.size() - 1).reload();
        }
        show();
        // The account is told only after the dialog has been updated, and only when the closed
        // window was the user center. Its queued jobs run before onCloseUserCenter.
        if (closed.getWindowId() == WindowId.UserCenter) {
            ObterexAccount.getInstance().runJobsInQueue();
            ObterexAccount.getInstance().onCloseUserCenter();
        }
    }

    private void closeAll() {
        // Drops every window without any reload or user-center callbacks, then dismisses the
        // dialog.
        windows.clear();
        show();
    }

    private int indexOf(WindowId windowId) {
        for (int i = 0; i < windows.size(); i++) {
            if (windows.get(i).getWindowId() == windowId) {
                return i;
            }
        }
        return -1;
    }

    public int getStackSize() {
        return windows.size();
    }

    public boolean isMainLoginInStack() {
        return indexOf(WindowId.MainLogin) >= 0;
    }

    public boolean isUserCenterInStack() {
        return indexOf(WindowId.UserCenter) >= 0;
    }

    public boolean isChangePasswordInStack() {
        return indexOf(WindowId.ChangePassword) >= 0;
    }

    public boolean isResetPasswordInStack() {
        return indexOf(WindowId.ResetPassword) >= 0;
    }

    private void toast(String text) {
        Toast.makeText(ContextUtils.getCurrentActivity(), text, Toast.LENGTH_LONG).show();
    }

    public void onLoginSuccess() {
        closeAll();
    }

    public void onLoginError(ObterexError error) {
        toast(error.getLocalizedErrorMsg());
    }

    /**
     * Back to the user center, which shows the account as it is now.
     */
    public void onBindAccountSuccess() {
        showWindow(WindowId.UserCenter);
    }

    public void onBindAccountError(ObterexError error) {
        toast(error.getLocalizedErrorMsg());
    }

    /**
     * Toasts the success string and returns to the user center, dropping the change-password
     * window above it.
     */
    public void onChangePasswordPending(String fpid) {
        Activity activity = ContextUtils.getCurrentActivity();
        toast(activity.getString(ResourceUtils.getStringId(activity, "fp__account_change_password_success")));
        showWindow(WindowId.UserCenter);
    }

    public void onChangePasswordError(ObterexError error) {
        toast(error.getLocalizedErrorMsg());
    }

    public void onResetPasswordPending(String fpid) {
        ResetPasswordWindow.onResetPasswordPending(fpid);
    }

    public void onResetPasswordError(ObterexError error) {
        ResetPasswordWindow.onResetPasswordError(error);
    }

    public void onLogout() {
        closeAll();
    }

    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            // hide keeps both the dialog and the stack, so onResume can show the same dialog
            // again.
            dialog.hide();
        }
    }

    public void onResume() {
        // The dialog is shown again only if windows remain, because an emptied stack has already
        // dismissed and nulled it.
        if (dialog != null && !windows.isEmpty()) {
            dialog.show();
        }
    }
}
