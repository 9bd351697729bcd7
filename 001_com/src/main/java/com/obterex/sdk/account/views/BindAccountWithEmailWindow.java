/*
 * Shows the form that binds an email and password to the current account. The layout is inflated
 * once per class and shared, so the constructor clears all three fields and focuses the email
 * field before installing the button's listener. On tap, the listener checks the email, then the
 * password length, then the confirmation, and shows a toast for the first check that fails. Only
 * when all three pass does it send the email and password to the account singleton's bind with the
 * Email type.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class BindAccountWithEmailWindow extends BaseWindow {

    /**
     * Passwords shorter than this are rejected, so exactly six characters pass.
     */
    private final static int MIN_PASSWORD_LEN = 6;
    private final static View view;

    static {
        final Activity activity = ContextUtils.getCurrentActivity();

        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_bind_account_with_email"), null);
    }

    public BindAccountWithEmailWindow() {
        super(view, WindowId.BindAccountWithEmail);
        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText emailField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));
        Button bindBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_bind_with_email_button"));
        // Clearing is needed because the static view keeps any text typed into an earlier
        // instance.
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        // The cursor starts in the email field because it is the first field checked.
        emailField.requestFocus();
        // Each new instance sets a fresh listener on the shared button, replacing the earlier one
        // along with the fields it captured.
        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();
                // The checks run in order and stop at the first failure. A valid email with
                // password abc12 (five characters) gets the minimum-length toast even if the
                // confirmation also differs.
                if (email.isEmpty() || !(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity,
                                    "fp__account_error_invalid_email"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity,
                                    "fp__account_error_min_password_len"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (confirmPassword.isEmpty() || !confirmPassword.equals(password)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils.getStringId(activity,
                                    "fp__account_error_password_not_match"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // bind receives the credentials under the keys email and password.
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("email", email);
                    parameters.put("password", password);
                    ObterexAccount.getInstance().bind(ObterexAccountType.Email, parameters);
                }
            }
        });
    }
}
