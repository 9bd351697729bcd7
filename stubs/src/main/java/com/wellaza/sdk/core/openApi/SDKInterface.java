/*
 * Stand-in for the channel SDK core's host callbacks (com.wellaza.sdk.core.openApi.SDKInterface).
 */
package com.wellaza.sdk.core.openApi;

public interface SDKInterface {

    interface InitCallBack {
        void initSucceed(String msg);
    }

    interface PayCallBack {
        void succeed(String orderId, String msg);

        void failed(String msg);
    }

    interface CompleteCallBack {
        void onComplete();
    }

    interface LogoutCallBack {
        void succeed();
    }

    interface ExitCallBack {
        void onGameHasExitView();
    }
}
