/*
 * Stand-in for the channel SDK core's plug-in base (com.wellaza.sdk.core.openApi.DDSdk): a channel
 * plug-in extends it and fills in the dd* hooks; the core's side hands the host's calls to them.
 */
package com.wellaza.sdk.core.openApi;

import android.app.Activity;
import android.content.Intent;

import com.wellaza.sdk.core.callback.SDKInternalCallBack;
import com.wellaza.sdk.core.config.ConfigReader;
import com.wellaza.sdk.core.param.OrderParams;

import java.util.HashMap;

public abstract class DDSdk {

    public enum UserInfoType {
        CREATE_ROLE, ENTER_GAME, LEVEL_UP
    }

    public abstract int getChannelId();

    public abstract boolean hasLogin();

    public abstract boolean channelHasExistView();

    public abstract ConfigReader getConfigReader();

    public abstract void ddSubmitUserInfo(UserInfoType type, UserInfo userInfo, SDKInterface.CompleteCallBack complete);

    protected abstract void ddInit(SDKInterface.InitCallBack initCallBack);

    protected abstract void ddLogin(SDKInternalCallBack.LoginCallBack cb);

    protected abstract void ddPay(OrderParams orderParams, String accountId, SDKInterface.PayCallBack cb);

    protected abstract HashMap<String, String> ddPayExtr();

    protected abstract void ddDoAfterLogin();

    protected abstract void ddLogOut(SDKInterface.LogoutCallBack cb);

    protected abstract void ddExit(SDKInterface.ExitCallBack cb);

    protected abstract void ddInitSupportMethods();

    // ----- the core's side: the host's calls handed to the plug-in -----

    public void init(SDKInterface.InitCallBack initCallBack) {
        ddInit(initCallBack);
    }

    public void login(SDKInternalCallBack.LoginCallBack cb) {
        ddLogin(cb);
    }

    public void pay(OrderParams orderParams, String accountId, SDKInterface.PayCallBack cb) {
        ddPay(orderParams, accountId, cb);
    }

    public void logout(SDKInterface.LogoutCallBack cb) {
        ddLogOut(cb);
    }

    public void exit(SDKInterface.ExitCallBack cb) {
        ddExit(cb);
    }

    public void onResume(Activity activity, SDKInterface.CompleteCallBack completeCallBack) {
        completeCallBack.onComplete();
    }

    public void onPause(Activity activity, SDKInterface.CompleteCallBack completeCallBack) {
        completeCallBack.onComplete();
    }

    public void onDestroy(Activity activity, SDKInterface.CompleteCallBack completeCallBack) {
        completeCallBack.onComplete();
    }

    /** Back goes to the channel's exit view when it has one, else to the game's. */
    public void onBackPressed(SDKInterface.ExitCallBack exitCallBack) {
        if (channelHasExistView()) {
            ddExit(exitCallBack);
        } else {
            exitCallBack.onGameHasExitView();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data,
            SDKInterface.CompleteCallBack completeCallBack) {
        completeCallBack.onComplete();
    }
}
