/*
 * Collects the old password and a new one typed twice, checks the new one locally, and then hands
 * both to ObterexAccount.changePassword. It reuses one view, inflated when the class is first
 * loaded, so each new instance clears the fields and rebinds the button.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Changes the password of the logged-in email account; the result comes back through
 * WindowManager.onChangePasswordPending / onChangePasswordError.
 */
public class ChangePasswordWindow extends BaseWindow {

    /**
     * Same minimum as login and register: 5 characters are refused, 6 are accepted.
     */
    private final static int MIN_PASSWORD_LEN = 6;
    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_change_password"), null);
    }

    public ChangePasswordWindow() {
        super(view, WindowId.ChangePassword);
        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText oldPasswordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_old_password_field"));
        final EditText passwordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));
        Button changeBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_change_password_button"));

        // Removes the button's text transformation, such as the default all-caps one, so the label
        // shows as written in the resources.
        changeBtn.setTransformationMethod(null);
        // The view outlives each window instance, so text typed into an earlier instance is
        // cleared here.
        oldPasswordField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        oldPasswordField.requestFocus();

        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordField.getText().toString();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();
                // Checks run in order and stop at the first failure, which shows a toast. The old
                // password is not checked and is sent as typed, even when empty. For example,
                // "abc123" confirmed as "abc124" passes the length check and fails the match.
                if (password.length() < MIN_PASSWORD_LEN) {
                    Toast.makeText(activity, ResourceUtils.getStringId(activity,
                            "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                } else if (!confirmPassword.equals(password)) {
                    Toast.makeText(activity, ResourceUtils.getStringId(activity,
                            "fp__account_error_password_not_match"), Toast.LENGTH_SHORT).show();
                } else {
                    ObterexAccount.getInstance().changePassword(oldPassword, password);
                }
            }
        });
    }
}
