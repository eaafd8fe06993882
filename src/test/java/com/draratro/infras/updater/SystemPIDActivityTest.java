/*
 * Tests what SystemPIDActivity does on create for each reason: the boot mode file, the migration
 * component's enabled state, the picture saved for the shutdown screen and the reboot broadcast.
 * The shutdown picture is identified by comparing one pixel of the saved PNG with one pixel of
 * each drawable.
 */
package com.draratro.infras.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemPIDActivityTest
{
  private static final ComponentName MIGRATION = new ComponentName("com.draratro.capas.migration_manager", "com.draratro.capas.migration_manager.MigrationActivity");
  private final Application context = RuntimeEnvironment.getApplication();

  private SystemPIDActivity create(DPUpdaterUtil.ReasonCode reason)
  {
    Intent intent = new Intent(this.context, SystemPIDActivity.class).putExtra("extra_reason", reason);
    // Only create() is run, so everything checked below must already have happened in onCreate.
    return Robolectric.buildActivity(SystemPIDActivity.class, intent).create().get();
  }

  private int shutdownScreenColour()
  {
    Bitmap bitmap = BitmapFactory.decodeFile(new File(this.context.getFilesDir(), "shutdown_screen.png").getPath());
    // The centre pixel is compared with a drawable's top-left pixel to tell which drawable was
    // shown.
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  private int drawableColour(int resId)
  {
    return BitmapFactory.decodeResource(this.context.getResources(), resId).getPixel(0, 0);
  }

  @Test
  public void updateSwitchesToRecoveryAndReboots()
    throws Exception
  {
    // Deleting the file first ensures that the value read below was written by this activity.
    Files.deleteIfExists(new File("/tmp/boot_mode").toPath());
    SystemPIDActivity activity = create(DPUpdaterUtil.ReasonCode.UPDATE);
    assertEquals("recovery", new String(Files.readAllBytes(new File("/tmp/boot_mode").toPath())).trim());
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, this.context.getPackageManager().getComponentEnabledSetting(MIGRATION));
    assertEquals(drawableColour(R.drawable.updating_preparing), shutdownScreenColour());
    List<Intent> broadcasts = shadowOf(this.context).getBroadcastIntents();
    // The reboot must be the last broadcast sent, and its nowait extra must be 1.
    Intent reboot = broadcasts.get(broadcasts.size() - 1);
    assertEquals(Intent.ACTION_REBOOT, reboot.getAction());
    assertEquals(1, reboot.getIntExtra("nowait", 0));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void factoryResetShowsTheInitializingScreen()
  {
    create(DPUpdaterUtil.ReasonCode.FACTORY_RESET);
    assertEquals(drawableColour(R.drawable.initializing_preparing), shutdownScreenColour());
    // The two drawables must differ at that pixel, or the colour check could not tell an update
    // screen from a factory reset screen.
    assertTrue(drawableColour(R.drawable.initializing_preparing) != drawableColour(R.drawable.updating_preparing));
  }

  @Test
  public void migrationIsLeftAloneWhileDecrypting()
  {
    // With this vold.decrypt value set, creating the activity must leave the migration component
    // in its default state rather than enabled.
    SystemProperties.set("vold.decrypt", "trigger_restart_min_framework");
    create(DPUpdaterUtil.ReasonCode.UPDATE);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, this.context.getPackageManager().getComponentEnabledSetting(MIGRATION));
  }
}
