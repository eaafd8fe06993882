/*
 * Runs one job end to end as a test and prints each step. It sets the battery level, asks the
 * updater for acceptance, starts the job, then creates SystemPIDActivity from the intent the
 * updater started. The job and battery level come from system properties and default to update and
 * 50; any job other than factory-reset runs the update.
 */
package com.draratro.infras.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.draratro.capas.services.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The README's start: plays the calling app and Android for one job, then prints what came out.
 * mvn -B -q test -Dtest=UpdaterExample -Djob=update|factory-reset -Dbattery=50
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterExample
{
  @Test
  public void run()
    throws Exception
  {
    String job = System.getProperty("job", "update");
    // A battery value that is not a whole number makes parseInt throw NumberFormatException, and
    // the run fails.
    int battery = Integer.parseInt(System.getProperty("battery", "50"));
    Application context = RuntimeEnvironment.getApplication();
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", battery));
    DPUpdaterUtil updater = new DPUpdaterUtil(context);

    boolean factoryReset = job.equals("factory-reset");
    DPUpdaterUtil.UpdateRetCode acceptance = factoryReset ? updater.checkAcceptanceForFactoryReset() : updater.checkAcceptanceForUpdate();
    System.out.println("job " + job + " at " + battery + "%: acceptance " + acceptance);
    // A refused job stops here, so nothing is saved or started; for example, factory-reset at
    // battery 10 prints only acceptance LOW_BATT.
    if (acceptance != DPUpdaterUtil.UpdateRetCode.OK)
      return;
    if (factoryReset)
      System.out.println("startFactoryReset: " + updater.startFactoryReset());
    else
      System.out.println("startUpdate: " + updater.startUpdate());
    System.out.println("saved UpdatedResult/old_version: \"" + new ConfigurationManager(context).getValue("UpdatedResult", "old_version").get(0).getStrValue() + "\"");

    Intent intent = shadowOf(context).getNextStartedActivity();
    // With no started activity, the job never launched SystemPIDActivity, so there is nothing more
    // to show.
    if (intent == null)
      return;
    System.out.println("started " + intent.getComponent().flattenToShortString() + " with reason " + intent.getSerializableExtra("extra_reason"));
    Robolectric.buildActivity(SystemPIDActivity.class, intent).create();
    System.out.println("boot mode: " + new String(Files.readAllBytes(new File("/tmp/boot_mode").toPath())).trim());
    for (Intent broadcast : shadowOf(context).getBroadcastIntents())
      if (Intent.ACTION_REBOOT.equals(broadcast.getAction()))
        System.out.println("broadcast " + broadcast.getAction() + " nowait=" + broadcast.getIntExtra("nowait", 0));
    // The PNG is copied out of the test's files dir into target so that it can be opened after the
    // run.
    File screen = new File("target/shutdown_screen.png");
    Files.copy(new File(context.getFilesDir(), "shutdown_screen.png").toPath(), screen.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.out.println("shutdown screen copied to " + screen.getPath());
  }
}
