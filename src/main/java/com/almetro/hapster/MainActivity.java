/*
 * Launch activity that registers the app's native plugins, starts the keep-alive foreground
 * service, and swaps in a WebView chrome client that grants every web permission request.
 */
package com.almetro.hapster;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, because the Capacitor bridge is built
    // there.
    registerPlugin(AppSettingPlugin.class);
    registerPlugin(AudioDuckingPlugin.class);
    registerPlugin(MusicOpenPlugin.class);   /* 음악 앱 딥링크를 네이티브 Intent로 여는 플러그인 */
    registerPlugin(GalleryPlugin.class); /* 사진첩에 이미지 저장 — base64 → MediaStore */
    super.onCreate(savedInstanceState);
    // Runs on every activity creation, and each run makes the service post its foreground
    // notification again.
    ContextCompat.startForegroundService(this, new Intent(this, KeepAliveService.class));

    /* WebView 권한 요청을 UI 스레드에서 모두 자동 허용 */
    try {
      // Subclassing BridgeWebChromeClient keeps Capacitor's other chrome handling, and only
      // permission requests change.
      getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
          runOnUiThread(() -> {
            try {
              request.grant(request.getResources());
            } catch (Exception e) {
              // If granting throws, the request is denied so it does not stay pending.
              request.deny();
            }
          });
        }
      });
    } catch (Exception e) {
      Log.e("MainActivity", "WebChromeClient 설정 실패: " + e.getMessage());
    }
  }
}
