/*
 * Wraps one passport call in a Volley JSON request. It optionally shows a wait dialog, signs the
 * parameter map, queues the request, and maps the reply onto OnRequestListener. Both the reply
 * handler and the network-failure handler dismiss the dialog first and then call one listener
 * method.
 */
package com.obterex.sdk.account;

import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one call to the passport: the parameters are POSTed to the passport client endpoint,
 * signed with makeSignatureV3. The passport answers {status:1, data:{...}} or {error:code}.
 */
public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    public interface OnRequestListener {
        void onSuccess(JSONObject data);

        void onError(ObterexError error);
    }

    /**
     * Always shows the dialog, so it must run where a dialog can be shown; ObterexSession uses
     * only this form.
     */
    public static void request(Map<String, String> parameters, OnRequestListener listener) {
        request(parameters, true, listener);
    }

    /**
     * @param showProgress shows a wait dialog over the current activity until the answer comes;
     *                     false where the caller may not be on the UI thread.
     */
    public static void request(Map<String, String> parameters, boolean showProgress, final OnRequestListener listener) {
        // The dialog belongs to whichever activity is current at call time.
        final ProgressDialog progressDialog = showProgress ? new ProgressDialog(ContextUtils.getCurrentActivity()) : null;
        if (progressDialog != null) {
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }
        String url = RuntimeConstantsUtils.getPassportClientEndpoint();
        LogUtil.d(LOG_TAG, "passport request " + parameters.get("method"));

        ObterexJsonRequest request = new ObterexJsonRequest(url, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismiss(progressDialog);
                        LogUtil.d(LOG_TAG, "passport response " + response);
                        // Only status 1 counts as success, and a missing or non-object data
                        // becomes an empty object, so onSuccess never gets null. Any other status,
                        // including a missing one that reads as 0, is an error.
                        if (response.optInt("status") == 1) {
                            JSONObject data = response.optJSONObject("data");
                            listener.onSuccess(data == null ? new JSONObject() : data);
                        } else {
                            // When no error code is present, ErrorUnspecific's code is used, so
                            // {status:0} alone gives fromCode that value.
                            listener.onError(ObterexError.fromCode(response.optInt("error", ObterexError.ErrorUnspecific.getIntValue())));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismiss(progressDialog);
                LogUtil.d(LOG_TAG, "passport request failed: " + error.getMessage());
                // Every transport failure collapses into one error; the VolleyError itself is only
                // logged.
                listener.onError(ObterexError.FailedToConnectToAccountServer);
            }
        });
        // The signature covers the parameter map, so nothing is put into it after this line.
        request.setAuth(ContextUtils.makeSignatureV3(parameters));
        NetworkUtils.add(request);
    }

    private static void dismiss(ProgressDialog progressDialog) {
        // progressDialog is null when no dialog was requested. WindowManager.onResume runs only
        // when a dialog that was still showing is dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // The account windows come back on top of the dialog that was over them.
            WindowManager.getInstance().onResume();
        }
    }
}
