/*
 * Decodes a base64 or data-URL JPEG sent from the web layer and saves it into the shared
 * Pictures/Hapster album, resolving the call with the new content Uri as a string. saveImage
 * checks the input, strips any data-URL prefix, fixes the file name and decodes the bytes. It then
 * hands them to insertImage, which picks a MediaStore path by API level and either returns a
 * non-null Uri or throws. A SecurityException is reported as noPermission and any other exception
 * as filesystemError.
 */
package com.almetro.hapster;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * GalleryPlugin — base64(JPEG) 이미지를 기기 사진첩에 저장한다.
 *
 * - Android 10+(API 29): MediaStore.Images + RELATIVE_PATH(Pictures/Hapster) + IS_PENDING 2단계.
 * - Android 9 이하: Environment.Pictures/Hapster 디렉토리에 직접 기록 + MediaStore.insert.
 */
@CapacitorPlugin(name = "Gallery")
public class GalleryPlugin extends Plugin {

  private static final String LOG = "GalleryPlugin";
  /**
   * Used both as the RELATIVE_PATH segment on Android 10+ and as the folder name under public
   * Pictures below that, so changing it moves where both branches write.
   */
  private static final String ALBUM = "Hapster";

  @PluginMethod
  public void saveImage(PluginCall call) {
    String data = call.getString("data");  /* base64 또는 data URL */
    if (data == null || data.isEmpty()) { call.reject("data(base64 또는 data URL)가 없다", "argumentError"); return; }

    /* data URL prefix 떼기 */
    String b64 = data;
    // Only the text after the first comma is kept, so "data:image/jpeg;base64,/9j..." becomes
    // "/9j...". A data: string with no comma goes to the decoder unchanged.
    if (data.startsWith("data:")) {
      int comma = data.indexOf(',');
      b64 = comma >= 0 ? data.substring(comma + 1) : data;
    }

    String fileName = call.getString("fileName", "hapster_" + System.currentTimeMillis());
    // The check ignores case, so "run.JPG" is kept as is, while "run.png" becomes "run.png.jpg".
    if (!fileName.toLowerCase().endsWith(".jpg")) fileName = fileName + ".jpg";

    byte[] bytes;
    try {
      // Base64.decode throws IllegalArgumentException on malformed input, which is caught below
      // and reported as argumentError.
      bytes = Base64.decode(b64, Base64.DEFAULT);
    } catch (Exception e) {
      call.reject("base64 를 읽을 수 없다: " + e.getMessage(), "argumentError");
      return;
    }
    // Input that decodes to nothing is rejected before any MediaStore row or file is created.
    if (bytes.length == 0) { call.reject("빈 이미지다", "argumentError"); return; }

    try {
      Uri saved = insertImage(fileName, bytes);
      Log.i(LOG, "사진첩 저장 — " + saved + " (" + bytes.length + "B)");
      JSObject r = new JSObject();
      r.put("uri", String.valueOf(saved));
      call.resolve(r);
    } catch (SecurityException se) {
      Log.w(LOG, "사진첩 저장 권한 없음: " + se.getMessage());
      call.reject("사진 접근 권한이 없다", "noPermission");
    } catch (Exception e) {
      Log.w(LOG, "사진첩 저장 실패: " + e.getMessage());
      call.reject("저장에 실패했다: " + e.getMessage(), "filesystemError");
    }
  }

  private Uri insertImage(String fileName, byte[] bytes) throws Exception {
    ContentResolver cr = getContext().getContentResolver();
    ContentValues cv = new ContentValues();
    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
    cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      /* Android 10+ — MediaStore + IS_PENDING */
      cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
             Environment.DIRECTORY_PICTURES + File.separator + ALBUM);
      // The row stays pending, and hidden from other apps, until the bytes are written and the
      // flag is cleared below.
      cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) throw new Exception("MediaStore 가 자리를 안 만들어 줬다");
      try {
        try (OutputStream os = cr.openOutputStream(uri)) {
          if (os == null) throw new Exception("쓸 수 없다");
          os.write(bytes);
        }
        // Clearing first makes the update change only IS_PENDING rather than resending the name,
        // type and path.
        cv.clear();
        cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(uri, cv, null, null);
        return uri;
      } catch (Exception e) {
        // Any failure after the insert removes the pending row so no empty placeholder is left
        // behind; a failing delete is swallowed so the original exception is what reaches
        // saveImage.
        try { cr.delete(uri, null, null); } catch (Exception ignore) {}
        throw e;
      }
    } else {
      /* Android 9 이하 — 파일 시스템 직접 기록 + MediaStore 등록 */
      File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
      if (!dir.exists() && !dir.mkdirs()) throw new Exception("폴더를 만들 수 없다");
      File f = new File(dir, fileName);
      // The trailing separator stops a sibling folder such as "HapsterX" from passing the prefix
      // test, and canonical paths make a name like "../x.jpg" resolve outside the album and get
      // refused.
      String dirPath = dir.getCanonicalPath() + File.separator;
      if (!f.getCanonicalPath().startsWith(dirPath)) throw new Exception("파일 이름이 앨범 폴더를 벗어난다");
      try (FileOutputStream fo = new FileOutputStream(f)) {
        fo.write(bytes);
      }
      // The file is already on disk here, so DATA points MediaStore at that absolute path and the
      // insert only registers it.
      cv.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
      Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) throw new Exception("MediaStore 등록 실패");
      return uri;
    }
  }
}
