/*
 * Tests the updater's battery limits and what its two jobs leave behind: the version saved in the
 * configuration store, the activity started and the copied package. Each updater is built after a
 * sticky ACTION_BATTERY_CHANGED broadcast that sets the battery level. Results are read from the
 * store and from Robolectric's record of started activities.
 */
package com.draratro.infras.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.draratro.capas.services.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DPUpdaterUtilTest
{
  private final Application context = RuntimeEnvironment.getApplication();

  private DPUpdaterUtil updaterAt(Integer level)
  {
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
    // A null level sends the broadcast without the level extra, and checkAcceptanceForUpdate is
    // expected to return LOW_BATT for that.
    if (level != null)
      battery.putExtra("level", level.intValue());
    this.context.sendStickyBroadcast(battery);
    return new DPUpdaterUtil(this.context);
  }

  private String savedVersion()
  {
    return new ConfigurationManager(this.context).getValue("UpdatedResult", "old_version").get(0).getStrValue();
  }

  @Test
  public void startUpdateSavesTheVersionAndStartsTheActivity()
  {
    // ShadowBuild sets Build.VERSION.INCREMENTAL, which startUpdate is expected to save as
    // old_version.
    ShadowBuild.setVersionIncremental("fw-4.2");
    assertEquals(DPUpdaterUtil.UpdateRetCode.OK, updaterAt(50).startUpdate());
    assertEquals("fw-4.2", savedVersion());
    Intent started = shadowOf(this.context).getNextStartedActivity();
    assertEquals("com.draratro.infras.updater/.SystemPIDActivity", started.getComponent().flattenToShortString());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    assertEquals(DPUpdaterUtil.ReasonCode.UPDATE, started.getSerializableExtra("extra_reason"));
  }

  @Test
  public void updateNeedsAQuarterOfTheBattery()
  {
    // 25 is the lowest level that passes the update check. At 24, startUpdate returns LOW_BATT
    // without saving a version or starting an activity, so the seeded empty value remains.
    assertEquals(DPUpdaterUtil.UpdateRetCode.OK, updaterAt(25).checkAcceptanceForUpdate());
    assertEquals(DPUpdaterUtil.UpdateRetCode.LOW_BATT, updaterAt(24).startUpdate());
    assertEquals("", savedVersion());
    assertNull(shadowOf(this.context).getNextStartedActivity());
    assertEquals(DPUpdaterUtil.UpdateRetCode.LOW_BATT, updaterAt(null).checkAcceptanceForUpdate());
  }

  @Test
  public void factoryResetNeedsElevenPercent()
  {
    // Factory reset passes at 11 and fails at 10, a lower limit than the update's 25.
    assertEquals(DPUpdaterUtil.UpdateRetCode.OK, updaterAt(11).checkAcceptanceForFactoryReset());
    assertEquals(DPUpdaterUtil.UpdateRetCode.LOW_BATT, updaterAt(10).checkAcceptanceForFactoryReset());
  }

  @Test
  public void startFactoryResetCopiesThePackageAndStartsTheActivity()
    throws Exception
  {
    assertTrue(updaterAt(50).startFactoryReset());
    // The new updater is used only to get the working path. The copy must match the source package
    // byte for byte.
    File copy = new File(new DPUpdaterUtil(this.context).getWorkingPath() + DPUpdaterUtil.UPDATER_FILE_NAME);
    assertArrayEquals(Files.readAllBytes(new File("/system/etc/FactoryReset.pkg").toPath()), Files.readAllBytes(copy.toPath()));
    Intent started = shadowOf(this.context).getNextStartedActivity();
    assertEquals(DPUpdaterUtil.ReasonCode.FACTORY_RESET, started.getSerializableExtra("extra_reason"));
  }
}
