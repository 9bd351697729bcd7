/*
 * Listens for connectivity broadcasts and keeps SystemUtil.isNetWorkAvailable and
 * ObterexSdk.netWorkChange in step with them. A lost network is reported at once. A reported
 * network is first confirmed by pinging the host of whichever config endpoint is in use, the
 * backup one or the one for the current environment.
 */
package com.obterex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

public class NetWorkCallBackImp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String endpoint;
        //判断走备份地址
        if (RuntimeConstantsUtils.isUseBackup()) {
            endpoint = RuntimeConstantsUtils.getConfigEndpointBackup();
        } else {
            endpoint = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        }
        String [] endpointParts=endpoint.replace("${env}","").split("/");
        // The ping runs only after the network check finds a usable network.
        Log.e("suiyi","host:"+endpointParts[2]);
        if (info == null || !info.isAvailable()) {
            SystemUtil.isNetWorkAvailable = false;
            Log.e("network_change","onLost");
            ObterexSdk.netWorkChange(false);
        }
        else if (SystemUtil.ping(endpointParts[2])) {
            SystemUtil.isNetWorkAvailable = true;
            Log.e("network_change","onAvailable");
            ObterexSdk.netWorkChange(true);
        }
    }
}
