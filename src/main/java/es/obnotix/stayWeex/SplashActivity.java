/*
 * Runs at app launch. onStart starts a Branch session, stores its referral parameters in shared
 * preferences, and calls loadPageActivity whether or not a Branch instance exists.
 * loadPageActivity builds a view intent from the configured launch URL and records package and
 * server settings. It then loads the tag manager container and starts the page activity from the
 * load callback, after both a successful and a failed load. The Branch result and the page launch
 * do not wait for each other, so the referral value may be written after the page has opened.
 */
package es.obnotix.stayWeex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import es.obnotix.stayWeex.appframework.commons.util.AppConfig;
import es.obnotix.stayWeex.appframework.sr.utils.FunctionsSr;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.tagManager.ContainerHolderSingleton;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Entry screen that stores launch settings, starts a Branch session and opens the Weex page once
 * the tag manager container has been loaded or has failed to load.
 */
public class SplashActivity extends AppCompatActivity{

    /**
     * Set to the activity in onCreate and used by the anonymous callbacks to write shared
     * preferences.
     */
    Context context;
    /**
     * Delay in milliseconds before loadPageActivity's work runs; with 0 the work is still posted
     * and runs on a later pass of the message queue.
     */
    public int SPLASH_TIME = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launcher theme is set before super.onCreate so that it applies when the window is
        // created.
        setTheme(R.style.AppThemeLauncher);
        super.onCreate(savedInstanceState);
        Log.i("STAY_NATIVE", "SplashActivity ONCREATE");
        this.context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
        Log.i("STAY_NATIVE", "SplashActivity ONCREATE 2");
    }

    public void loadPageActivity() {
        // The Handler binds to the calling thread's looper, which is the main thread because
        // onStart calls this method.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("getLaunchUrl", "loadPageActivity");

                // An empty or null URL skips everything below, so no settings are stored and no
                // page activity is started.
                String url = AppConfig.getLaunchUrl(false);

                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent("android.intent.action.VIEW");

                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    StringBuilder urlBuilder = new StringBuilder();
                    if (TextUtils.equals("file", scheme)){
                        Log.d("config", "es desde local file.");
                        intent.putExtra("isLocal", true);
                        intent.addCategory("com.taobao.android.intent.category.WEEX2");
                    }else if (TextUtils.equals("http", scheme) || TextUtils.equals("https", scheme)){
                    }else {
                        urlBuilder.append("http:");
                        intent.addCategory("com.taobao.android.intent.category.WEEX");
                    }

                    urlBuilder.append(url);
                    intent.setData(Uri.parse(urlBuilder.toString()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Restricts resolution to activities inside this app, so the categories above
                    // are matched only against this package.
                    intent.setPackage(getPackageName());


                    // Records the app package, the entry activity and the server home URL in
                    // shared preferences before the container load begins.
                    FunctionsSr.setValueFromSharedPreferences(context, FunctionsSr.PACKAGE_ACTIVITY_NAME, "es.obnotix.stayWeex");
                    FunctionsSr.setValueFromSharedPreferences(context, FunctionsSr.INIT_ACTIVITY_NAME, ".SplashActivity");
                    FunctionsSr.setValueFromSharedPreferences(context, FunctionsSr.PACKAGE_APP_NAME, getPackageName());
                    FunctionsSr.setValueFromSharedPreferences(context, FunctionsSr.SERVER_HOME_URL, AppConfig.getServerHomeUrl());

                    Logger.debugSR1_Basic("PACKAGENAME", "PACKAGENAME 1: " + getPackageName());

                    // TAG MANAGER -- CARGA EL CONTENEDOR
                    TagManager tagManager = TagManager.getInstance(context);
                    tagManager.setVerboseLoggingEnabled(true);
                    // Prefers a saved or downloaded container over the bundled raw default; the
                    // result is delivered to the callback below.
                    PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault("GTM-55KNT94", R.raw.gtm_55knt94);

                    // The 2-second limit passed after the callback caps how long the splash waits
                    // before the callback receives a holder.
                    pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                        @Override
                        public void onResult(ContainerHolder containerHolder) {
                            // The holder is stored before the status check, so it is kept even
                            // when the load failed.
                            ContainerHolderSingleton.setContainerHolder(containerHolder);
                            Container container = containerHolder.getContainer();
                            // On failure the page activity is started without the container's
                            // callbacks.
                            if (!containerHolder.getStatus().isSuccess()) {
                                Logger.debugSR1_Full("TAGGING", "failure loading container", "");
                                Log.e("CuteAnimals", "failure loading container");
                                startActivity(intent);
                                return;
                            }

                            Logger.debugSR1_Full("TAGGING", "cargado correctamente", "");
                            ContainerHolderSingleton.setContainerHolder(containerHolder);
                            // registerCallbacksForContainer currently only writes a log line.
                            ContainerLoadedCallback.registerCallbacksForContainer(container);

                            // This listener runs the registration again when a newer container
                            // version becomes available.
                            containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());

                            // The next screen opens once the load ends, which can take up to the
                            // 2-second timeout given below.
                            startActivity(intent);
                        }
                    }, 2, TimeUnit.SECONDS);
                }
            }
        }, SPLASH_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("STAY_NATIVE", "SplashActivity ONPAUSE");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("STAY_NATIVE", "SplashActivity ONDESTROY");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, so a Branch session is
        // started each time.
        Branch branch = Branch.getInstance(getApplicationContext());
        if (branch != null){
            // The intent's data URI is passed as the link to resolve, which is why onNewIntent
            // replaces the stored intent.
            branch.initSession(new Branch.BranchReferralInitListener(){
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error == null) {
                        // Saves the referring parameters as a JSON string; on error an empty
                        // string overwrites any earlier value.
                        FunctionsSr.setValueFromSharedPreferences(context, FunctionsSr.PARAM_BRANCH, referringParams.toString());
                    }else{
                        FunctionsSr.setValueFromSharedPreferences(context, FunctionsSr.PARAM_BRANCH, "");
                    }
                }
            }, this.getIntent().getData(), SplashActivity.this);
            // The page load does not wait for the Branch callback, and it starts the same way when
            // Branch is unavailable.
            loadPageActivity();
        } else {
            loadPageActivity();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces what getIntent returns, so the next onStart passes the new intent's data to
        // Branch instead of the first launch intent's.
        this.setIntent(intent);
    }

    /**
     * Listener attached to the container holder in loadPageActivity; being a static nested class,
     * it holds no reference to the activity.
     */
    private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener{
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String s) {
            // The string argument is the newly available container version, which is logged.
            Logger.debugSR1_Full("TAGGING","containerVersion: "+ s,"");
            ContainerLoadedCallback.registerCallbacksForContainer(containerHolder.getContainer());
        }

        public static void registerCallbacksForContainer(Container container ){
            Logger.debugSR1_Full("TAGGING", "Logging a Callback!","");
        }
    }
}
