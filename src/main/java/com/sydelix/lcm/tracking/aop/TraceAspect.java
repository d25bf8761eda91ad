/*
 * Records login, payment and push-message events by running advice around the SDK methods that the
 * pointcuts below name. Each advice asks TraceManager for a BaseInfo under an event key and adds
 * an Action with a type, a name and readable context. It wraps both in a Data and passes that to
 * TraceApi.trace with TraceManager's shared application context. The static pay-started flag is
 * the only state the advices share; it ties the pay-init event to an earlier pay start. One
 * instance is built when the class loads and is reached through aspectOf and hasAspect.
 */
package com.sydelix.lcm.tracking.aop;

import com.sydelix.lcm.tracking.TraceManager;
import com.sydelix.lcm.tracking.core.api.TraceApi;
import com.sydelix.lcm.tracking.core.model.Action;
import com.sydelix.lcm.tracking.core.model.BaseInfo;
import com.sydelix.lcm.tracking.core.model.Data;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Advice runs on whatever thread executes the matched method, so the static fields below are read
 * and written from many threads.
 */
@Aspect
public class TraceAspect {

    // ////////////////////////////////////////////////////
    // 埋点示例
    // ////////////////////////////////////////////////////

    //埋点: 登录初始化成功
    @After("methodLoginInit()")
    public void weaveLoginInit(final JoinPoint point) throws Throwable {
        // @After advice fires once initAdProvider finishes, whether it returns normally or throws.
        BaseInfo baseInfo = TraceManager.getBaseInfo("login_init_number");
        Action action = new Action();
        action.setType("login");
        action.setName("loginInit");
        action.setContext("登录初始化");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        // The advice handles no errors itself: trace returns early on a null context or data and
        // catches errors thrown by the post.
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 展示登录界面
    @After("methodLoginShowCn() || methodLoginShowTw()")
    public void weaveLoginShow(final JoinPoint point) throws Throwable {
        // Two pointcuts feed one event, so either picker dialog variant records the same
        // login-show action.
        BaseInfo baseInfo = TraceManager.getBaseInfo("login_show_number");
        Action action = new Action();
        action.setType("login");
        action.setName("loginShow");
        action.setContext("登录显示");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 开始登录
    @After("methodLoginStart()")
    public void weaveLoginStart(final JoinPoint point) throws Throwable {
        // The pointcut matches execution of TraceManager.init, so this event is sent only after
        // that setup has returned.
        BaseInfo baseInfo = TraceManager.getBaseInfo("login_start_number");
        Action action = new Action();
        action.setType("login");
        action.setName("loginStart");
        action.setContext("登录开始");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 登录成功
    @After("methodLoginSuccess()")
    public void weaveLoginSuccess(final JoinPoint point) throws Throwable {
        // onLoginComplete is matched by a call pointcut, so this runs at each woven call site
        // after the handler returns, not inside the handler body.
        BaseInfo baseInfo = TraceManager.getBaseInfo("login_success_number");
        Action action = new Action();
        action.setType("login");
        action.setName("loginSuccess");
        action.setContext("登录成功");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 登出成功
    @After("methodLogoutSuccess()")
    public void weaveLogoutSuccess(final JoinPoint point) throws Throwable {
        // Matched the same way as login success, at call sites of onLogoutComplete.
        BaseInfo baseInfo = TraceManager.getBaseInfo("login_success_number");
        Action action = new Action();
        action.setType("logout");
        action.setName("logoutSuccess");
        action.setContext("登出成功");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    /**
     * Shared by weavePayStart and weavePayInit. Volatile makes a write on one thread visible to
     * later reads on others. It starts false, so balance lookups made before any pay start are not
     * reported.
     */
    private static volatile boolean mPayStarted = false;

    //埋点: 支付初始化成功
    @After("methodPayInit()")
    public void weavePayInit(final JoinPoint point) throws Throwable {
        //只在支付开始之后记录一次
        if(!mPayStarted){
            // Example: isShowBalance runs, then getCurrentBalance runs twice. This gives one
            // pay-init event, because the second lookup sees false and returns here.
            return;
        }
        // The flag is cleared before tracing, so later balance lookups stay silent until the next
        // pay start arms it again.
        mPayStarted = false;
        BaseInfo baseInfo = TraceManager.getBaseInfo("pay_init_number");
        Action action = new Action();
        action.setType("pay");
        action.setName("payInit");
        action.setContext("支付初始化");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 展示支付界面
    @After("methodPayShow()")
    public void weavePayShow(final JoinPoint point) throws Throwable {
        BaseInfo baseInfo = TraceManager.getBaseInfo("pay_show_number");
        Action action = new Action();
        action.setType("pay");
        action.setName("payShow");
        action.setContext("支付显示");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 支付开始
    @After("methodPayStart()")
    public void weavePayStart(final JoinPoint point) throws Throwable {
        // Arms the one-shot pay-init event. It is set first, so the flag stays raised even if
        // building or sending this event throws.
        mPayStarted = true;
        BaseInfo baseInfo = TraceManager.getBaseInfo("pay_start_number");
        Action action = new Action();
        action.setType("pay");
        action.setName("payStart");
        action.setContext("支付开始");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 支付成功
    @After("methodPaySuccess()")
    public void weavePaySuccess(final JoinPoint point) throws Throwable {
        BaseInfo baseInfo = TraceManager.getBaseInfo("pay_success_number");
        Action action = new Action();
        action.setType("pay");
        action.setName("paySuccess");
        action.setContext("支付成功");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 厂商推送通道收到消息
    @Before("methodHuaWeiPushText() || methodXiaoMiPushText() || methodXiaoMiPushNotification()")
    public void weaveXGChannelPushSuccess(final JoinPoint point) throws Throwable {
        // @Before advice runs before the receiver method, so the event is sent even if that method
        // later throws. This advice and the one below send the same type and name, so the action
        // does not tell the channels apart.
        BaseInfo baseInfo = TraceManager.getBaseInfo("push_success_number");
        Action action = new Action();
        action.setType("xgpush");
        action.setName("pushSuccess");
        action.setContext("推送成功");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }

    //埋点: 信鸽推送收到消息
    @Before("methodXGPushNotification() || methodXGPushText()")
    public void weaveXGPushSuccess(final JoinPoint point) throws Throwable {
        // Covers the other receiver's notification and text callbacks and reports the same
        // push-success action as the advice above.
        BaseInfo baseInfo = TraceManager.getBaseInfo("push_success_number");
        Action action = new Action();
        action.setType("xgpush");
        action.setName("pushSuccess");
        action.setContext("推送成功");
        Data data = new Data();
        data.setBaseInfo(baseInfo);
        data.setAction(action);
        TraceApi.trace(TraceManager.appContext,data);
    }


    // ====================================================
    //定义拦截点
    // ====================================================

    @Pointcut("execution(* com.sydelix.lcm.sdk.LCMSDK.initAdProvider(..))")
    public void methodLoginInit() {
    }

    /**
     * refreshView here and showDialog below match picker dialogs in two different packages, and
     * both lead to weaveLoginShow.
     */
    @Pointcut("execution(* com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog.refreshView(..))")
    public void methodLoginShowCn() {
    }

    @Pointcut("execution(* com.sydelix.lcm.store.dena.auth.dena.ui.LoginMethodPickerDialog.showDialog(..))")
    public void methodLoginShowTw() {
    }

    @Pointcut("execution(* com.sydelix.lcm.tracking.TraceManager.init(..))")
    public void methodLoginStart() {
    }

    /**
     * A call pointcut matches where woven code invokes the handler, so a call made from code that
     * was not woven is not seen.
     */
    @Pointcut("call(* com.sydelix.lcm.sdk.LCMSDK$EventHandler.onLoginComplete(..))")
    public void methodLoginSuccess() {
    }

    @Pointcut("call(* com.sydelix.lcm.sdk.LCMSDK$EventHandler.onLogoutComplete(..))")
    public void methodLogoutSuccess() {
    }

    @Pointcut("execution(* com.sydelix.lcm.sdk.bank.Wallet.getCurrentBalance(..))")
    public void methodPayInit() {
    }

    @Pointcut("execution(* com.sydelix.lcm.sdk.bank.LCMBankTask$OnCreateOrder.onComplete(..))")
    public void methodPayShow() {
    }

    /**
     * Execution of isShowBalance is what sets mPayStarted in weavePayStart, which weavePayInit
     * then reads.
     */
    @Pointcut("execution(* com.sydelix.lcm.sdk.bank.Wallet.isShowBalance(..))")
    public void methodPayStart() {
    }

    @Pointcut("execution(* com.sydelix.lcm.sdk.bank.VCBundle.paySuccess(..))")
    public void methodPaySuccess() {
    }

    @Pointcut("execution(* com.sydelix.lcm.pushmessageprovider.xgpush.receiver.HuaweiPushReceiver.onPushMsg(..))")
    public void methodHuaWeiPushText() {
    }

    @Pointcut("execution(* com.sydelix.lcm.pushmessageprovider.xgpush.XGPushMessageReceiver.onNotifactionShowedResult(..))")
    public void methodXGPushNotification() {
    }

    @Pointcut("execution(* com.sydelix.lcm.pushmessageprovider.xgpush.XGPushMessageReceiver.onTextMessage(..))")
    public void methodXGPushText() {
    }

    @Pointcut("execution(* com.sydelix.lcm.pushmessageprovider.xgpush.receiver.XiaoMiPushReceiver.onNotificationMessageArrived(..))")
    public void methodXiaoMiPushNotification() {
    }

    @Pointcut("execution(* com.sydelix.lcm.pushmessageprovider.xgpush.receiver.XiaoMiPushReceiver.onReceivePassThroughMessage(..))")
    public void methodXiaoMiPushText() {
    }


    // ====================================================
    //定义单例
    // ====================================================
    public static TraceAspect ajc$perSingletonInstance = null;
    /**
     * Keeps whatever constructing the instance threw during class loading, so aspectOf can pass it
     * on instead of reporting only a null instance.
     */
    private static Throwable ajc$initFailureCause;

    static {
        // Catching here keeps class initialization from failing. A failed construction just leaves
        // the instance null.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new TraceAspect();
    }

    /**
     * Returns the single instance. If construction failed, it throws NoAspectBoundException with
     * the saved failure as its cause.
     */
    public static TraceAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com.sydelix.lcm.tracking.aop.TraceAspect",
                    ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * Lets callers test for the instance without triggering that exception.
     */
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }
}
