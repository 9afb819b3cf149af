/*
 * Asks Android for transient focus on the music stream with the may-duck hint, so other apps lower
 * their volume instead of pausing. It reports whether the focus was granted, and unduck later
 * gives it back. Both calls pass the one listener field, because abandoning is matched by
 * listener; the listener itself only logs focus changes.
 */
package com.almetro.hapster;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * AudioDuckingPlugin — 앱이 말하는 동안 다른 앱(음악) 소리를 줄이고, 끝나면 돌려준다.
 *
 * duck: 다른 앱이 소리를 줄이고 계속 재생하도록 허락하는 일시 포커스(GAIN_TRANSIENT_MAY_DUCK)를 요청 → {granted}
 * unduck: 그 포커스를 반납한다.
 * 앱이 지원하는 모든 API 레벨에서 되는 스트림 방식 호출을 쓴다.
 */
@CapacitorPlugin(name = "AudioDucking")
public class AudioDuckingPlugin extends Plugin {

  private static final String LOG = "AudioDucking";

  /* 반납할 때도 요청한 것과 같은 리스너를 넘겨야 한다 */
  private final AudioManager.OnAudioFocusChangeListener listener =
      change -> Log.d(LOG, "오디오 포커스 변화 " + change);

  @PluginMethod
  public void duck(PluginCall call) {
    int res = audio().requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    JSObject r = new JSObject();
    // Any result other than AUDIOFOCUS_REQUEST_GRANTED gives granted false.
    r.put("granted", res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    call.resolve(r);
  }

  @PluginMethod
  public void unduck(PluginCall call) {
    // The abandon result is ignored, so unduck resolves even when duck was never called.
    audio().abandonAudioFocus(listener);
    call.resolve();
  }

  private AudioManager audio() {
    return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
  }
}
