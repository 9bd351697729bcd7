/*
 * Shows the password reset form and handles the two outcomes of a request. Tapping the reset
 * button with a valid email sends resetPassword to the account singleton and sets the static
 * resetRequestPending flag, which blocks further sends. The static callbacks
 * onResetPasswordPending and onResetPasswordError clear that flag. The first shows a dialog that
 * touching outside does not close, and the second shows the error's localized message as a toast.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

public class ResetPasswordWindow extends BaseWindow {

    /**
     * Inflated once and shared across instances, so the constructor resets the email field each
     * time.
     */
    private final static View view;
    // Blocks repeated reset requests until the pending one is answered
    private static boolean resetRequestPending=false;

    static {
        Activity activity = ContextUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_reset_password" ), null);
    }

    public ResetPasswordWindow() {
        super(view, WindowId.ResetPassword);
        final Activity activity = ContextUtils.getCurrentActivity();
        Button resetBtn = (Button)view.findViewById(ResourceUtils.getId(activity, "fp__account_reset_button"));
        final EditText emailField = (EditText) view.findViewById(ResourceUtils.getId(activity, "fp__account_reset_email_field"));

        // Clearing the transformation method shows the label as written rather than in all caps.
        resetBtn.setTransformationMethod(null);

        // Clears any address left in the shared view by an earlier instance.
        emailField.setText("");
        emailField.requestFocus();

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();

                // An invalid address shows a toast and leaves resetRequestPending untouched, so the
                // user can correct it and retry.
                if(email.isEmpty() || !(Patterns.EMAIL_ADDRESS.matcher(email).matches())){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ResourceUtils
                                            .getStringId(activity, "fp__account_error_invalid_email"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    // Example: two taps before any callback send one request, and further taps do
                    // nothing until onResetPasswordPending or onResetPasswordError clears the
                    // flag.
                    if(!resetRequestPending){
                        resetRequestPending=true;
                        ObterexAccount.getInstance().resetPassword(email);
                    }
                }
            }
        });
    }

    public static void onResetPasswordPending(String fpid) {
        // Clears the flag so the form accepts another reset request.
        resetRequestPending=false;
        final Activity activity = ContextUtils.getCurrentActivity();

        View resetSuccessView = LayoutInflater.from(ContextUtils.getCurrentActivity()).inflate(ResourceUtils
                        .getLayoutId(activity,
                                "dd_reset_password_success_dialog"),
                null);
        Button button = (Button) resetSuccessView.findViewById(ResourceUtils.getId(activity,
                "enter"));
        final AlertDialog promptDialog = new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                .setView(resetSuccessView).create();
        // Touching outside does not dismiss the dialog; the enter button's listener closes it.
        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
            }
        });
    }
    public static void onResetPasswordError(ObterexError error) {
        // Clears the flag so the user can retry after reading the error shown in a long toast.
        resetRequestPending=false;
        Toast.makeText(ContextUtils.getCurrentActivity(),error.getLocalizedErrorMsg(),Toast.LENGTH_LONG).show();
    }

}
