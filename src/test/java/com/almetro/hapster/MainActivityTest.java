package com.almetro.hapster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

  private MainActivity activity;
  private Bridge bridge;
  private WebView webView;

  @Before
  public void start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
    webView = bridge.getWebView();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startsTheBridgeOnTheAppPageWithThePluginsAndTheKeepAliveService() {
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    for (String plugin : new String[] {"AppSetting", "AudioDucking", "MusicOpen", "Gallery"}) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
    Intent service = shadowOf(activity).getNextStartedService();
    assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void keepAliveRunsInTheForegroundWithAnOngoingNotificationBackToTheApp() {
    KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("RunDJ_Background_Channel", notification.getChannelId());
    assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
  }

  @Test
  public void keepAliveAddsLocationWhenGrantedAndStopsWhenTheForegroundFails() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    KeepAliveService located = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        located.getForegroundServiceType());

    ServiceController<KeepAliveService> failing = Robolectric.buildService(KeepAliveService.class).create();
    shadowOf(failing.get()).setThrowInStartForeground(new IllegalStateException("not allowed now"));
    failing.startCommand(0, 1);
    assertTrue(shadowOf(failing.get()).isStoppedBySelf());
  }

  /** The page's Capacitor.Plugins.[plugin].[method](options): a message to the bridge's JavaScript interface; gives
   * back what the bridge answers, by JavaScript evaluated on the WebView. */
  private JSONObject call(String plugin, String method, String options) throws Exception {
    MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    page.postMessage("{callbackId:'1',pluginId:'" + plugin + "',methodName:'" + method + "',options:" + options + "}");
    CountDownLatch pluginThreadDone = new CountDownLatch(1);
    bridge.execute(pluginThreadDone::countDown);
    assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
