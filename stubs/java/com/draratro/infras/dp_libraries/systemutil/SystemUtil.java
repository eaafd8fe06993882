package com.draratro.infras.dp_libraries.systemutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's platform library, with only the members the updater calls. System
 * properties and the build version are handed to Android; the e-paper panel is stood in for by a
 * PNG file in the app's files dir.
 */
public class SystemUtil
{
  private static final EpdUtil sEpdUtil = new EpdUtil();

  public static EpdUtil getEpdUtilInstance()
  {
    return sEpdUtil;
  }

  public static class DevInfo
  {
    /**
     * The running firmware's version.
     */
    public static String getVersion()
    {
      return Build.VERSION.INCREMENTAL;
    }
  }

  public static class SystemProperties
  {
    public static String get(String key)
    {
      return android.os.SystemProperties.get(key);
    }

    public static void set(String key, String value)
    {
      android.os.SystemProperties.set(key, value);
    }
  }

  /**
   * Stands in for the e-paper panel: the bitmap it would show at power-off is written to
   * shutdown_screen.png in the context's files dir.
   */
  public static class EpdUtil
  {
    private boolean mShutdownScreenEnabled;

    public void enableShutdownScreen(boolean enabled)
    {
      this.mShutdownScreenEnabled = enabled;
    }

    public void setShutdownScreenBitmap(Context context, Bitmap bitmap)
    {
      if ((!this.mShutdownScreenEnabled) || (bitmap == null))
        return;
      try
      {
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "shutdown_screen.png"));
        try
        {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        finally
        {
          out.close();
        }
      }
      catch (IOException ioException)
      {
        Log.e("EpdUtil", "Can not write the shutdown screen: " + ioException);
      }
    }
  }
}
