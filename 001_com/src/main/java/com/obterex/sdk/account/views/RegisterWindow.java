/*
 * Checks an email, a password and its confirmation on a shared, once-inflated view. It passes the
 * pair to ObterexAccount.register only when all checks pass; each failure shows a toast and sends
 * nothing. The fields are emptied whenever an instance is built, because earlier instances used
 * the same view.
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
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

/**
 * Registers a new email account, checked like the bind-with-email form.
 */
public class RegisterWindow extends BaseWindow {

    /**
     * 6 characters: "abc12" is refused and "abc123" is accepted.
     */
    private final static int MIN_PASSWORD_LEN = 6;
    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_register"), null);
    }

    public RegisterWindow() {
        super(view, WindowId.Register);
        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText emailField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        final EditText confirmPasswordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_confirm_password_field"));
        Button registerBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_register_button"));

        // Shows the button label as written, without the default all-caps transformation.
        registerBtn.setTransformationMethod(null);
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        emailField.requestFocus();

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();
                if (email.isEmpty() || !(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                    Toast.makeText(activity, ResourceUtils.getStringId(activity,
                            "fp__account_error_invalid_email"), Toast.LENGTH_SHORT).show();
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    Toast.makeText(activity, ResourceUtils.getStringId(activity,
                            "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                } else if (confirmPassword.isEmpty() || !confirmPassword.equals(password)) {
                    Toast.makeText(activity, ResourceUtils.getStringId(activity,
                            "fp__account_error_password_not_match"), Toast.LENGTH_SHORT).show();
                } else {
                    // The confirmation is not passed on; register receives only the email and
                    // password.
                    ObterexAccount.getInstance().register(email, password);
                }
            }
        });
    }
}
