/*
 * Base application that sets up the network layer, crash handling and usage logging at startup,
 * and can shut the app down if the server reports the product as disabled. onCreate hands the
 * subclass hooks (product id, login screen, relogin handler, optional WeChat credentials) to
 * NetInterface and registers activity lifecycle callbacks. Those callbacks keep a net count of
 * live activities and submit a usage log when the count drops to zero, unless the last activity
 * closed is the login screen. Three seconds after startup a server check runs, and a false answer
 * leads to a toast and a process exit.
 */
package com.vellenia.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetInterface;
import com.vellenia.net.R;
import com.vellenia.net.api.NetDataProduct;
import com.vellenia.net.bean.ReBean;
import com.vellenia.net.util.CrashHandler;
import com.vellenia.net.util.PrivacyPolicyUserAgreementUtil;
import com.vellenia.net.util.UseLogUtil;

public abstract class BaseApplication extends Application {

    /**
     * Main-thread handler shared statically; it is set in the constructor or, if that attempt
     * threw and left it null, in onCreate.
     */
    public static Handler handler;

    public BaseApplication() {
        try {
            handler = new Handler(getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v("DESC", "需要实现一下三个方法：\ngetLoginActivity() 提供登录界面Class \ngetProductId() 提供crm后台的产品id \ngetRelogin() 重新登录需要做的事情 \n需要在获取到定位权限后调用LocationUtil.getCurrLocation();否则第一次提交日志可能没有位置信息");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Second chance for the handler when the constructor attempt failed.
        if (handler == null) {
            try {
                handler = new Handler(BaseApplication.this.getMainLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The abstract hooks are called here, inside super.onCreate(), so state a subclass builds
        // only after calling super.onCreate() does not exist yet when these hooks run.
        NetInterface.init(this, getProductId(), getLoginActivity(),getRelogin());
        NetInterface.setWeChat(getWXAppId(),getWXAppSecret());

        initActivityLifecycleCallbacks();

        // The local log store starts only after the privacy agreement has been accepted, which
        // BaseStartActivity records when the user taps the accept button.
        if (PrivacyPolicyUserAgreementUtil.isAgreeed()) {
            UseLogUtil.addUserLogLocalStore();
        }
        CrashHandler.getInstance().init(getApplicationContext());
        checkProductState();
    }

    /**
     * A one-off handler on the main looper delays the request by 3000 ms. Only a successful
     * response whose boolean reads false calls productForbidden, so any other outcome leaves the
     * app running.
     */
    private void checkProductState() {
        new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                NetDataProduct netDataProduct = new NetDataProduct();
                netDataProduct.checkState(new AbsRequestBack<JsonElement>(false){
                    @Override
                    public void requestSuccessBack(JsonElement jsonElement) {
                        super.requestSuccessBack(jsonElement);
                        if(!ReBean.getBoolean(jsonElement)){
                            BaseApplication.this.productForbidden();
                        }
                    }
                });
            }
        }.sendEmptyMessageDelayed(0, 3000);

    }

    /**
     * Overridable reaction to a disabled product. A background thread waits 3 s so the long toast
     * can appear, then calls System.exit(0) for the whole process.
     */
    protected void productForbidden() {
        Toast.makeText(BaseApplication.this,getString(R.string.product_forbidden),Toast.LENGTH_LONG).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.exit(0);
            }
        }).start();
    }

    /**
     * 获取登录Activity
     */
    protected abstract  Class<? extends Activity> getLoginActivity();

    /**
     * 获取crm 产品id
     */
    protected abstract String getProductId() ;
    protected abstract NetInterface.IRelogin getRelogin();

    /**
     * Both WeChat values default to null and are passed straight to NetInterface.setWeChat, so
     * subclasses override them only when WeChat is used.
     */
    protected String getWXAppId(){
        return null;
    }
    protected String getWXAppSecret(){
        return null;
    }

    /**
     * Net count of activities, incremented on create and decremented on destroy. For example,
     * starting a splash screen and then a main screen gives 2, and destroying both brings it back
     * to 0.
     */
    private int activityCount = 0;


    private void initActivityLifecycleCallbacks() {
        BaseApplication.this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCount--;
                Log.d("BaseApplication", "onActivityDestroyed activityCount:" + activityCount);
                // At zero a usage log is sent, unless a login class is configured and the last
                // activity destroyed is exactly that class, so backing out of the login screen
                // sends nothing.
                if (activityCount == 0) {
                    if (NetInterface.getLoginActityClazz() != null) {
                        if (NetInterface.getLoginActityClazz() != activity.getClass()) {
                            Log.w("BaseApplication", "onActivityDestroyed activityCount==0 且不是登录页面，提交日志");
                            UseLogUtil.addUseLog();
                        }
                    } else {
                        Log.w("BaseApplication", "onActivityDestroyed activityCount==0 没有登录页面，提交日志");
                        UseLogUtil.addUseLog();
                    }
                }
            }

        });
    }
}
