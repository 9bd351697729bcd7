package com.dravorio.sdk;

import com.dravorio.sdk.account.PZAccountListener;
import com.dravorio.sdk.fcm.PZFcmPush;
import com.dravorio.sdk.payment.PZPaymentListener;

/**
 * Puzzle SDK 接口
 */
public interface PZSDKListener extends PZAccountListener, PZPaymentListener, PZFcmPush.PZPushDeviceTokenListener {

    /**
     * SDK初始化成功，回调返回code=0
     */
    void onSDKInitFinish(int code, String message);
}
