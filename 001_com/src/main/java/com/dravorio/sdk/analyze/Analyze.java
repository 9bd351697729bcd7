/*
 * Static entry points that send each game milestone to the analytics helpers: the RUM helper for
 * custom and KPI events, Adjust with event tokens from PZChannelConfig, and Facebook with fixed
 * event names. The set of helpers reached differs per method; for example, a new user goes only to
 * RUM, while a login goes to all three.
 */
package com.dravorio.sdk.analyze;

import com.dravorio.sdk.adjust.PZAdjustHelper;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.rum.PZRUMHelper;
import com.dravorio.sdk.utils.PZChannelConfig;

import java.util.Map;

public class Analyze {

    public interface RUMHandleEvent {
        void handleEvent(String event);
    }

    public static void setRUMHandleEvent(RUMHandleEvent handleEvent) {
        PZRUMHelper.getInstance().setRUMHandleEvent(handleEvent);
    }


    /**
     * 自定义事件
     *
     * @param event
     */
    public static void traceEvent(String event, Map<String, Object> attrs) {
        PZRUMHelper.getInstance().traceCustomEvent(event, attrs);
    }

    public static void traceFBEvent(String fbEvent) {
        PZFacebookHelper.getInstance().traceEvent(fbEvent, null);
    }

    public static void traceADJEvent(String eventToken) {
        PZAdjustHelper.getInstance().traceEvent(eventToken);
    }

    /**
     * 首次打开游戏
     */
    public static void traceLaunch() {
        // Initializes the RUM helper, the only place in this class that does so, before sending
        // the first-launch Adjust token.
        PZRUMHelper.getInstance().init();
        PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getFirstLaunchEventToken_ADJ());
    }

    /**
     * 完成游戏教程
     */
    public static void traceCompleteTutorial() {
        PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getCompleteTutorialEventToken_ADJ());
        PZFacebookHelper.getInstance().traceEvent("complete_tutorial", null);
    }

    /**
     * 登录
     */
    public static void traceLogin() {
        PZRUMHelper.getInstance().traceKPIEvent("login");
        PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getLoginEventToken_ADJ());
        PZFacebookHelper.getInstance().traceEvent("login", null);
    }

    /**
     * 新增账号
     */
    public static void traceNewUser() {
        // Only RUM records new users; Adjust and Facebook are not told.
        PZRUMHelper.getInstance().traceKPIEvent("new_user");
    }

    /**
     * 支付
     */
    public static void tracePayment(PZOrder order) {
        PZRUMHelper.getInstance().traceKPIEvent("payment");
        // Passing the order lets Adjust record its id and revenue; the RUM and Facebook events
        // carry no order data.
        PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getPaymentEventToken(), null, order);
        PZFacebookHelper.getInstance().traceEvent("payment", null);
    }
}
