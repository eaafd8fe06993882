/*
 * Runs after DPUpdaterUtil launches it with a ReasonCode extra, doing all its work in onCreate. It
 * runs the boot-mode script with the argument recovery and waits for it, enables the migration
 * component when isNormalBoot holds, and sets the shutdown screen bitmap for the reason. It then
 * broadcasts a reboot request and finishes.
 */
package com.draratro.infras.updater;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import com.draratro.infras.dp_libraries.systemutil.SystemUtil;

import java.io.IOException;

public class SystemPIDActivity extends Activity
{
  private static final String[] CH_BOOT_MODE = { "/system/xbin/change_boot_mode.sh", "recovery" };
  private static final String EXTRA_REASON = "extra_reason";
  private static final String TAG = "DPUpdater";

  private void enableMigrationManager()
  {
    // isNormalBoot is true when the vold.decrypt property is empty or equals
    // trigger_restart_framework; any other value skips enabling the component.
    if (!isNormalBoot())
    {
      Log.w(TAG, "enableMigrationManager SKIP!!!");
    }
    else
    {
      Log.w(TAG, "enableMigrationManager");
      // Flags 0 leaves out DONT_KILL_APP, so enabling the component may stop the process of the
      // package that owns it.
      getPackageManager().setComponentEnabledSetting(new ComponentName("com.draratro.capas.migration_manager", "com.draratro.capas.migration_manager.MigrationActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
    }
  }

  private static boolean isNormalBoot()
  {
    String decryptState = SystemProperties.get("vold.decrypt");
    return ("".equals(decryptState)) || ("trigger_restart_framework".equals(decryptState));
  }

  private void setShutdonwScreenImage()
  {
    DPUpdaterUtil.ReasonCode reasonCode = (DPUpdaterUtil.ReasonCode)getIntent().getSerializableExtra(EXTRA_REASON);
    int resId = 0;
    if (reasonCode == DPUpdaterUtil.ReasonCode.UPDATE)
      resId = R.drawable.updating_preparing;
    else if (reasonCode == DPUpdaterUtil.ReasonCode.FACTORY_RESET)
      resId = R.drawable.initializing_preparing;
    // The reason extra selects the updating or initializing image; the chosen bitmap is handed to
    // the EPD shutdown screen, which is enabled first.
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
    SystemUtil.getEpdUtilInstance().enableShutdownScreen(true);
    SystemUtil.getEpdUtilInstance().setShutdownScreenBitmap(this, bitmap);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // exitCode stays -1 when the script cannot be started or the wait is interrupted, and the log
    // shows that value.
    int exitCode = -1;
    try
    {
      Process process = new ProcessBuilder(CH_BOOT_MODE).start();
      exitCode = process.waitFor();
    }
    catch (InterruptedException interruptedException)
    {
      interruptedException.printStackTrace();
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    Log.w(TAG, "Change Boot Mode" + exitCode);
    // A failure while enabling the component is only printed, so the shutdown image and the reboot
    // still go ahead.
    try
    {
      enableMigrationManager();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    setShutdonwScreenImage();
    // The image is set before this broadcast so it is already in place when the reboot begins.
    Intent intent = new Intent("android.intent.action.REBOOT");
    intent.putExtra("nowait", 1);
    sendBroadcast(intent);
    finish();
  }
}
