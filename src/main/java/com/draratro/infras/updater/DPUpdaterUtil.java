/*
 * Prepares the device for a firmware update or a factory reset and hands off to SystemPIDActivity.
 * The checkAcceptance methods compare the battery level with a threshold (25 for update, 11 for
 * factory reset). startUpdate makes its own check, records the current version through the
 * configuration service, then calls start. startFactoryReset does no battery check; it copies the
 * bundled reset package into the working directory and then calls start. start asks a system
 * service, through properties, to unmount, polls the result, then launches the activity with a
 * ReasonCode extra.
 */
package com.draratro.infras.updater;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.draratro.capas.services.ConfigurationItem;
import com.draratro.capas.services.ConfigurationManager;
import com.draratro.infras.dp_libraries.systemutil.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DPUpdaterUtil
{
  private static final int BATTARY_THRESHOLD = 25;
  private static final String CONF_KEY_OLD_VER = "old_version";
  private static final String CONF_OWNER = "UpdatedResult";
  private static final int FACTORY_RESET_BATTARY_THRESHOLD = 11;
  private static final String FACTORY_RESET_IMG = "/system/etc/FactoryReset.pkg";
  private static final String MOUNT_POINT = "/tmp/updater/";
  private static final String PROCESSING = "Processing";
  private static final String SYS_CTL = "ctl.start";
  private static final String TAG = "DPUpdater";
  private static final String UNMOUNTER = "upumount";
  private static final String UNMOUNTER_RESULT = "sys.update.umountret";
  public static final String UPDATER_FILE_NAME = "FwUpdater.pkg";
  private Context mContext;

  public DPUpdaterUtil(Context context)
  {
    this.mContext = context;
  }

  /**
   * Locking on the class makes concurrent copies run one at a time; a single transferTo call
   * copies from offset 0 for the source's size at that moment.
   */
  private static void copyTransfer(File source, File dest)
    throws IOException
  {
    synchronized (DPUpdaterUtil.class)
    {
      // Both channels close, the source too when the destination cannot be opened.
      try (FileChannel sourceChannel = new FileInputStream(source).getChannel();
           FileChannel destChannel = new FileOutputStream(dest).getChannel())
      {
        sourceChannel.transferTo(0L, sourceChannel.size(), destChannel);
      }
    }
  }

  /**
   * registerReceiver with a null receiver only returns the sticky battery intent. A missing level
   * extra gives -1, which counts as low; for example, level 20 is low for update (below 25) but
   * passes for factory reset (not below 11).
   */
  private boolean isLowBattery(int threshold)
  {
    int level = this.mContext.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("level", -1);
    boolean lowBattery;
    if (level < threshold)
    {
      Log.e(TAG, "Can not update because Low Battery(" + level + "% < " + threshold + "%)");
      lowBattery = true;
    }
    else
    {
      lowBattery = false;
    }
    return lowBattery;
  }

  /**
   * Finds the item keyed old_version under owner UpdatedResult and stores the current device
   * version in it; a type or range error from setStrValue is logged and that item is not written.
   */
  private void setUpdateInfo()
  {
    String version = SystemUtil.DevInfo.getVersion();
    ConfigurationManager manager = new ConfigurationManager(this.mContext);
    for (ConfigurationItem item : manager.getConfItemList(CONF_OWNER))
    {
      if (item.getKey().equals(CONF_KEY_OLD_VER))
        try
        {
          Log.w(TAG, "set version:" + version);
          item.setStrValue(version);
          manager.setValue(item);
        }
        catch (ConfigurationItem.TypeMismatchExceprion typeMismatchExceprion)
        {
          Log.e(TAG, "TypeMismatchExceprion:" + typeMismatchExceprion);
        }
        catch (ConfigurationItem.BadValueRangeExceprion badValueRangeExceprion)
        {
          Log.e(TAG, "BadValueRangeExceprion:" + badValueRangeExceprion);
        }
    }
  }

  /**
   * The unmount wait finishes before the activity is launched; NEW_TASK lets startActivity work
   * from a context that is not an Activity.
   */
  private void start(ReasonCode reasonCode)
  {
    unmountPartition();
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.draratro.infras.updater", "com.draratro.infras.updater.SystemPIDActivity"));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("extra_reason", reasonCode);
    this.mContext.startActivity(intent);
  }

  /**
   * The result property is set to Processing before the unmounter starts, so any later value must
   * have come from the unmounter.
   */
  private void unmountPartition()
  {
    SystemUtil.SystemProperties.set(UNMOUNTER_RESULT, PROCESSING);
    SystemUtil.SystemProperties.set(SYS_CTL, UNMOUNTER);
    int retry = 0;
    // Poll the unmount result until it leaves "Processing" or the retries run out
    while (true)
    {
      String result = SystemUtil.SystemProperties.get(UNMOUNTER_RESULT);
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException interruptedException)
      {
      }
      // The loop reads, sleeps 200 ms, then tests, and retry goes up only after the test. That
      // allows at most 11 reads, about 2.2 s, before it gives up. A null value, a value still at
      // Processing, or NG is logged as a failure, but the method still returns normally.
      if (((result != null) && (!result.equals(PROCESSING))) || (retry >= 10))
      {
        if ((result == null) || (result.equals(PROCESSING)) || (result.equals("NG")))
          Log.e(TAG, "Unmount is failure");
        return;
      }
      retry++;
    }
  }

  public UpdateRetCode checkAcceptanceForFactoryReset()
  {
    UpdateRetCode retCode;
    if (isLowBattery(FACTORY_RESET_BATTARY_THRESHOLD))
      retCode = UpdateRetCode.LOW_BATT;
    else
      retCode = UpdateRetCode.OK;
    return retCode;
  }

  public UpdateRetCode checkAcceptanceForUpdate()
  {
    UpdateRetCode retCode;
    if (isLowBattery(BATTARY_THRESHOLD))
      retCode = UpdateRetCode.LOW_BATT;
    else
      retCode = UpdateRetCode.OK;
    return retCode;
  }

  public String getWorkingPath()
  {
    return MOUNT_POINT;
  }

  public boolean startFactoryReset()
  {
    Log.w(TAG, "###### factory reset start !!!! ######");
    boolean started;
    try
    {
      // The destination is /tmp/updater/FwUpdater.pkg, the same name and directory that
      // getWorkingPath and UPDATER_FILE_NAME expose.
      String path = getWorkingPath() + UPDATER_FILE_NAME;
      File sourceFile = new File(FACTORY_RESET_IMG);
      File destFile = new File(path);
      copyTransfer(sourceFile, destFile);
      start(ReasonCode.FACTORY_RESET);
      started = true;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      started = false;
    }
    return started;
  }

  public UpdateRetCode startUpdate()
  {
    UpdateRetCode retCode = checkAcceptanceForUpdate();
    // checkAcceptanceForUpdate returns only OK or LOW_BATT, so any result other than LOW_BATT goes
    // ahead; the version is saved before start.
    if (UpdateRetCode.LOW_BATT != retCode)
    {
      setUpdateInfo();
      Log.w(TAG, "###### update start !!!! ######");
      start(ReasonCode.UPDATE);
      retCode = UpdateRetCode.OK;
    }
    return retCode;
  }

  public enum ReasonCode
  {
    /**
     * The value is passed to SystemPIDActivity as a Serializable extra and chooses which shutdown
     * image is shown.
     */
    UPDATE, FACTORY_RESET;
  }

  public enum UpdateRetCode
  {
    OK, LOW_BATT, UNKNOWN;
  }
}
