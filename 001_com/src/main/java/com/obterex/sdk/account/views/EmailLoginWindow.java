/*
 * Validates an email and password entered on a shared, once-inflated view. When both pass, it
 * hands them to ObterexAccount.login as an Email login, which handles the request and its outcome.
 * The forgot-password link only opens the reset window.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Service;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in with an email and password; the forgot-password link opens the reset window.
 */
public class EmailLoginWindow extends BaseWindow {

    /**
     * 6 characters: "12345" is refused and "123456" is accepted.
     */
    private final static int MIN_PASSWORD_LEN = 6;
    private final static View view;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_email_login"), null);
    }

    public EmailLoginWindow() {
        super(view, WindowId.EmailLogin);
        final Activity activity = ContextUtils.getCurrentActivity();
        final EditText emailField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_email_field"));
        final EditText passwordField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_password_field"));
        Button loginBtn = (Button) view.findViewById(ResourceUtils.getId(activity, "fp__account_login_button"));
        TextView forgotPasswordClickable = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_forgot_password_clickable"));

        // Shows the button label as written, without the default all-caps transformation.
        loginBtn.setTransformationMethod(null);
        // The fields are cleared on every construction because the view is shared with earlier
        // instances.
        emailField.setText("");
        passwordField.setText("");
        emailField.requestFocus();

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither value is trimmed, so an email with a trailing space fails the pattern
                // check below.
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                if (email.isEmpty() || !(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                    Toast.makeText(activity, ResourceUtils.getStringId(activity,
                            "fp__account_error_invalid_email"), Toast.LENGTH_SHORT).show();
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    Toast.makeText(activity, ResourceUtils.getStringId(activity,
                            "fp__account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("email", email);
                    parameters.put("password", password);
                    ObterexAccount.getInstance().login(ObterexAccountType.Email, parameters);
                }
            }
        });

        forgotPasswordClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.ResetPassword);
            }
        });
    }
}
