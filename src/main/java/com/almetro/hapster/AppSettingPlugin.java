/*
 * Opens the system's details-settings screen for this app's own package, built as a package: URI
 * from the context's package name. The page's call resolves once the activity starts and rejects,
 * with the error logged, when no activity can take the intent.
 */
package com.almetro.hapster;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AppSettingPlugin — 시스템 설정의 이 앱 화면을 연다.
 *
 * 거절된 권한을 사용자가 직접 켜도록 보낼 때 쓴다.
 * 열 화면이 없으면 플러그인 스레드에서 던지지 않고 reject 한다.
 */
@CapacitorPlugin(name = "AppSetting")
public class AppSettingPlugin extends Plugin {

  private static final String LOG = "AppSetting";

  @PluginMethod
  public void open(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                          Uri.parse("package:" + getContext().getPackageName()));
    // NEW_TASK lets startActivity work from a context that is not an Activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Only ActivityNotFoundException is caught, so any other exception from startActivity leaves
    // the call unanswered.
    try {
      getContext().startActivity(i);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      Log.e(LOG, "설정 화면을 열 수 없다", e);
      call.reject("설정 화면을 열 수 없다");
    }
  }
}
