/*
 * Opens a music deep link with an ACTION_VIEW intent, optionally limited to one package, and falls
 * back to a web URL when no activity can take it. Every path resolves the call and none rejects.
 * The result's route is scheme, web or none, and why is filled only for none.
 */
package com.almetro.hapster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * MusicOpenPlugin — 음악 앱 딥링크를 네이티브 Intent로 연다.
 *
 * 흐름:
 *  1) pkg 비어있으면 그냥 uri를 OS에게 넘김 — 시스템이 알아서 라우팅.
 *  2) 실행 성공 → {route:'scheme'}
 *  3) ActivityNotFoundException → fallbackUrl 열기 → {route:'web'}
 *  4) 둘 다 실패 → {route:'none'}
 */
@CapacitorPlugin(name = "MusicOpen")
public class MusicOpenPlugin extends Plugin {

  private static final String LOG = "MusicOpen";

  @PluginMethod
  public void openMusicUri(PluginCall call) {
    String pkg = call.getString("pkg", "");
    String uri = call.getString("uri", "");
    String fallbackUrl = call.getString("fallbackUrl", "");

    Context ctx = getContext();
    JSObject r = new JSObject();

    // A missing or empty uri stops here with why EMPTY_URI, before any intent is built.
    if (uri == null || uri.isEmpty()) {
      Log.e(LOG, "uri 가 비었다 — 아무것도 안 연다");
      r.put("route", "none");
      r.put("why", "EMPTY_URI");
      call.resolve(r);
      return;
    }

    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      if (pkg != null && !pkg.isEmpty()) {
        i.setPackage(pkg);  // 지정한 앱으로만 열도록 제한
      }
      // NEW_TASK lets startActivity work from a non-Activity context.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Only ActivityNotFoundException is caught below, so a package that is set but not
      // installed, or a scheme no app handles, leads to the fallback.
      ctx.startActivity(i);
      Log.d(LOG, "scheme ok pkg=" + pkg + " uri=" + uri);
      r.put("route", "scheme");
      call.resolve(r);
    } catch (ActivityNotFoundException e) {
      // 이 intent 를 받을 앱이 없다 — fallbackUrl 로 다시 시도.
      try {
        // An empty fallbackUrl still takes this path, and any failure here ends in route none.
        Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
        w.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(w);
        Log.d(LOG, "fallback web url=" + fallbackUrl);
        r.put("route", "web");
        call.resolve(r);
      } catch (Exception e2) {
        Log.e(LOG, "both failed", e2);
        r.put("route", "none");
        // String.valueOf turns a null exception message into the text "null" instead of leaving
        // why unset.
        r.put("why", String.valueOf(e2.getMessage()));
        call.resolve(r);
      }
    }
  }
}
