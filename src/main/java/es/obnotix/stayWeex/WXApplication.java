/*
 * Sets up the process once at startup. It configures and starts the Weex engine, then registers
 * the native modules and components that Weex pages refer to by name. After that it initializes
 * app config and the plugin manager, requests the Firebase instance token for push registration,
 * and creates the Branch instance that SplashActivity later fetches. The custom options are added
 * before initialize is called.
 */
package es.obnotix.stayWeex;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alibaba.weex.pluginmanager.PluginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.instapp.nat.weex.plugin.Geolocation.Geolocation;
import com.solrebex.digitalkey.DigitalKeyModule;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import es.obnotix.stayWeex.appframework.commons.adapter.ImageAdapter;
import es.obnotix.stayWeex.appframework.commons.util.AppConfig;
import es.obnotix.stayWeex.appframework.module.WXEventModule;
import es.obnotix.stayWeex.appframework.sr.push.Gestion_Registro;
import es.obnotix.stayWeex.component.WeexMap;
import es.obnotix.stayWeex.component.WeexMapMarker;
import es.obnotix.stayWeex.component.WeexMapOverlay;
import es.obnotix.stayWeex.component.WeexWebView;

import io.branch.referral.Branch;

public class WXApplication extends Application{

  @Override
  public void onCreate() {
    super.onCreate();
    WXSDKEngine.addCustomOptions("appName", "WeexStay");
    WXSDKEngine.addCustomOptions("appGroup", "WeexStayApp");
    WXSDKEngine.initialize(this,
            new InitConfig.Builder().setImgAdapter(new ImageAdapter(this))
                    .build()
    );

    // Installing a VM policy with no detections replaces the platform default, so handing file
    // URIs to other apps does not throw on newer Android versions.
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());
    
    if (Build.VERSION.SDK_INT >= 18) {
      builder.detectFileUriExposure();
    }

    try {
      // The string is the name Weex pages use. A WXException from any registration skips the
      // registrations after it in this block, but the setup below still runs.
      WXSDKEngine.registerModule("event", WXEventModule.class);
      WXSDKEngine.registerModule("digitalKeyModule", DigitalKeyModule.class);
      WXSDKEngine.registerComponent("wwebview",WeexWebView.class);

      if ("true".equals("true")) {
        try {
          // Optional chat module, registered only when present in the build
          Class chat = Class.forName("es.obnotix.staychat.chatModule.ChatModule");

          if(chat != null){
            WXSDKEngine.registerModule("chatModule", chat);
          }
        }
        catch(Exception e) {}
      }

      //WIDGETS MAPA
      WXSDKEngine.registerComponent("mapview", WeexMap.class);
      WXSDKEngine.registerComponent("marker", WeexMapMarker.class);
      WXSDKEngine.registerComponent("overlay", WeexMapOverlay.class);
      WXSDKEngine.registerModule("nat/geolocation", Geolocation.class);
    } catch (WXException e) {
      e.printStackTrace();
    }

    // SplashActivity later reads the launch URL and the server home URL from AppConfig.
    AppConfig.init(this);

    //Weex Plugin Manager
    PluginManager.init(this);

    // The token arrives asynchronously. On failure the listener returns without storing anything,
    // and this code makes no second request.
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
      @Override
      public void onComplete(@NonNull Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
          return;
        }
        String token = task.getResult().getToken();
        Gestion_Registro.setRegistrationId(token, WXApplication.this);
        Log.d("fcm tokennnn", token);
      }
    });

    // Create an auto instance of the Branch SDK
    Branch.setPlayStoreReferrerCheckTimeout(1000L);
    // SplashActivity.onStart later gets this instance through Branch.getInstance and skips session
    // setup when that returns null.
    Branch.getAutoInstance(this);
  }

  private void initDebugEnvironment(boolean isRemote, boolean isLive, String WX_DEBUG_IP, String WX_DEBUG_PORT) {
    if (!"DEBUG_SERVER_HOST".equals(WX_DEBUG_IP) && !WX_DEBUG_IP.isEmpty()) {
      WXEnvironment.sDebugServerConnectable = isRemote;
      WXEnvironment.sRemoteDebugMode = isLive;
      WXEnvironment.sRemoteDebugProxyUrl = "ws://" + WX_DEBUG_IP + WX_DEBUG_PORT + "/debugProxy/native";
    }
  }
}
