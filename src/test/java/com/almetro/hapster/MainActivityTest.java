/*
 * These Robolectric tests build MainActivity, then drive each plugin the way the page would. The
 * call helper posts a JSON message to the bridge's androidBridge JavaScript interface, waits on
 * the plugin thread and the main looper, then parses the answer out of the last JavaScript
 * evaluated on the WebView. Other tests start KeepAliveService directly and feed permission
 * requests to the WebView's chrome client.
 */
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
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow replaces ServiceWorkerController.getInstance, which the bridge calls while it starts
 * and which Robolectric cannot supply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

  private MainActivity activity;
  private Bridge bridge;
  private WebView webView;

  @Before
  public void start() {
    // A WebView package with a version name is set before the activity is built, because the
    // bridge reads the installed WebView package while starting.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
    webView = bridge.getWebView();
    // Runs work posted to the main looper while starting, such as the page load and the service
    // start, before any test looks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startsTheBridgeOnTheAppPageWithThePluginsAndTheKeepAliveService() {
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    for (String plugin : new String[] {"AppSetting", "AudioDucking", "MusicOpen", "Gallery"}) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
    // Creating MainActivity starts KeepAliveService.
    Intent service = shadowOf(activity).getNextStartedService();
    assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void keepAliveRunsInTheForegroundWithAnOngoingNotificationBackToTheApp() {
    // startCommand(0, 1) passes no flags and start id 1.
    KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("RunDJ_Background_Channel", notification.getChannelId());
    // Masking with FLAG_ONGOING_EVENT keeps only that bit, so the values are equal exactly when
    // the bit is set.
    assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    // Without the location permission, the type is media playback alone.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
  }

  @Test
  public void keepAliveAddsLocationWhenGrantedAndStopsWhenTheForegroundFails() {
    // The permission is granted before the service is built, so onStartCommand already sees it and
    // adds the location type.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    KeepAliveService located = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        located.getForegroundServiceType());

    ServiceController<KeepAliveService> failing = Robolectric.buildService(KeepAliveService.class).create();
    // This makes startForeground throw, and the assertion below requires the service to then stop
    // itself.
    shadowOf(failing.get()).setThrowInStartForeground(new IllegalStateException("not allowed now"));
    failing.startCommand(0, 1);
    assertTrue(shadowOf(failing.get()).isStoppedBySelf());
  }

  @Test
  public void grantsThePagePermissionRequestsOnTheUiThreadAndDeniesAGrantThatThrows() {
    String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    // One-element and two-element arrays are used because the anonymous class can only capture
    // effectively final locals.
    String[][] granted = new String[1][];
    boolean[] denied = new boolean[2];
    // The same request is sent twice. The first time grant succeeds and records the resources, so
    // denied[0] stays false. The second time grant throws, so the client must deny, which sets
    // denied[1].
    for (boolean grantThrows : new boolean[] {false, true}) {
      shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
        @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
        @Override public String[] getResources() { return asked; }
        @Override public void grant(String[] resources) {
          // Fails unless the client calls grant on the main looper.
          assertEquals(Looper.getMainLooper(), Looper.myLooper());
          if (grantThrows) throw new IllegalStateException("already answered");
          granted[0] = resources;
        }
        @Override public void deny() { denied[grantThrows ? 1 : 0] = true; }
      });
    }
    assertArrayEquals(asked, granted[0]);
    assertFalse(denied[0]);
    assertTrue(denied[1]);
  }

  @Test
  public void gallerySavesAJpegToPicturesHapster() throws Exception {
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
    // The options are lenient JSON with single quotes and unquoted keys, which org.json accepts.
    // The base name run is expected back as run.jpg.
    JSONObject answer = call("Gallery", "saveImage",
        "{data:'data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg) + "',fileName:'run'}");
    Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
    try (InputStream saved = activity.getContentResolver().openInputStream(uri)) {
      // The bytes read back through the returned URI must match the four bytes that were sent.
      assertArrayEquals(jpeg, saved.readAllBytes());
    }
    try (Cursor row = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("run.jpg", row.getString(0));
      // startsWith allows a trailing separator after the folder name.
      assertTrue(row.getString(1).startsWith("Pictures/Hapster"));
      // An IS_PENDING value of 0 means the entry was published after it was written.
      assertEquals(0, row.getInt(2));
    }
  }

  @Test
  public void galleryRejectsMissingUnreadableAndEmptyImages() throws Exception {
    // The three cases are no data, data that is not a base64 data URL, and a data URL with an
    // empty payload. Each must fail with error code argumentError rather than save anything.
    for (String options : new String[] {"{}", "{data:'!!!'}", "{data:'data:image/jpeg;base64,'}"}) {
      JSONObject answer = call("Gallery", "saveImage", options);
      assertFalse(options, answer.getBoolean("success"));
      assertEquals(options, "argumentError", answer.getJSONObject("error").getString("code"));
    }
  }

  @Test
  public void musicOpenOpensTheDeepLinkOnlyInTheGivenApp() throws Exception {
    JSONObject answer = call("MusicOpen", "openMusicUri", "{uri:'music://track/7',pkg:'com.example.music'}");
    assertEquals("scheme", answer.getJSONObject("data").getString("route"));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals("music://track/7", opened.getDataString());
    // The deep link is restricted to the given package by the intent's package field.
    assertEquals("com.example.music", opened.getPackage());
  }

  @Test
  public void musicOpenFallsBackToTheWebThenToNone() throws Exception {
    String options = "{uri:'music://track/7',pkg:'com.example.music',fallbackUrl:'https://music.example/track/7'}";
    // checkActivities(true) makes startActivity throw when no activity resolves, and it stays on
    // for the rest of the test. With neither the music app nor a browser installed, the route is
    // none.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("none", call("MusicOpen", "openMusicUri", options).getJSONObject("data").getString("route"));

    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    // A browser that handles https VIEW intents is registered, so the fallback URL can resolve and
    // the route becomes web.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
    assertEquals("web", call("MusicOpen", "openMusicUri", options).getJSONObject("data").getString("route"));
    assertEquals("https://music.example/track/7", shadowOf(activity).getNextStartedActivity().getDataString());

    // An empty uri is answered with route none and why EMPTY_URI.
    JSONObject empty = call("MusicOpen", "openMusicUri", "{uri:''}").getJSONObject("data");
    assertEquals("none", empty.getString("route"));
    assertEquals("EMPTY_URI", empty.getString("why"));
  }

  @Test
  public void appSettingOpensThisAppsSettingsPage() throws Exception {
    assertTrue(call("AppSetting", "open", "{}").getBoolean("success"));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
    // The package in the URI comes from the context, which here is com.almetro.hapster.
    assertEquals("package:com.almetro.hapster", opened.getDataString());
  }

  @Test
  public void audioDuckingTakesFocusThatLetsOthersDuckAndGivesItBack() throws Exception {
    ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    // The shadow audio manager grants focus requests.
    assertTrue(call("AudioDucking", "duck", "{}").getJSONObject("data").getBoolean("granted"));
    ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint);
    call("AudioDucking", "unduck", "{}");
    // unduck must abandon with the very listener object that duck registered.
    assertEquals(request.listener, audio.getLastAbandonedAudioFocusListener());
  }

  /** The page's Capacitor.Plugins.[plugin].[method](options): a message to the bridge's JavaScript interface; gives
   * back what the bridge answers, by JavaScript evaluated on the WebView. */
  private JSONObject call(String plugin, String method, String options) throws Exception {
    MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The options text is inserted raw, so it must already be JSON.
    page.postMessage("{callbackId:'1',pluginId:'" + plugin + "',methodName:'" + method + "',options:" + options + "}");
    CountDownLatch pluginThreadDone = new CountDownLatch(1);
    // Plugin methods run on the bridge's plugin thread. Queuing a countdown there after the
    // message and waiting for it means the plugin call has finished.
    bridge.execute(pluginThreadDone::countDown);
    assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
    // The answer is delivered by evaluating JavaScript on the main thread, so the looper must run
    // before it can be read.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // The evaluated script wraps the answer object in a call's parentheses, and the text between
    // the first '(' and the last ')' is that object.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
