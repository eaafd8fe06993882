/*
 * Tests the configuration store both when called directly and when reached through the Binder
 * proxy, with assertions written against the single row that DatabaseHelper seeds. The checks that
 * ConfigurationItem makes on values are tested on their own, without a store. The proxy test
 * passes each transaction through a plain Binder into the service's binder, so arguments and
 * results are marshalled through Parcels.
 */
package com.draratro.capas.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Names the seeded row. Lookups match only on owner and key, so the value given here matters
   * only to setValue.
   */
  private static ConfigurationItem versionItem(String value)
  {
    return new ConfigurationItem("UpdatedResult", "old_version", ConfigurationItem.TYPE_STRING, value, null);
  }

  @Test
  public void readsTheSeededStore()
    throws RemoteException
  {
    ConfigurationManager manager = new ConfigurationManager(this.context);
    assertEquals(Collections.singletonList("UpdatedResult"), manager.getOwnerList());
    assertEquals(Collections.singletonList("old_version"), manager.getKeyList("UpdatedResult"));
    // The seeded value_list is empty, so the list of allowed values comes back empty.
    assertEquals(Collections.emptyList(), manager.getListItem("UpdatedResult", "old_version"));
    assertEquals("", manager.getConfItemList("UpdatedResult").get(0).getStrValue());
    assertEquals("old_version", manager.getValue("UpdatedResult", "old_version").get(0).getKey());
    assertTrue(manager.getValue("UpdatedResult", "missing").isEmpty());
    // The lookup uses only the item's owner and key, so an item with a null value still finds the
    // seeded row.
    assertEquals(1, manager.getValueFormConfItem(versionItem(null)).size());
  }

  @Test
  public void writesAValueThatANewStoreReadsBack()
    throws Exception
  {
    ConfigurationManager manager = new ConfigurationManager(this.context);
    ConfigurationItem item = manager.getConfItemList("UpdatedResult").get(0);
    item.setStrValue("1.2.3");
    assertTrue(manager.setValue(item));
    // A second manager opens the same database file, which shows that the value was written to the
    // database rather than held in the first object.
    assertEquals("1.2.3", new ConfigurationManager(this.context).getValue("UpdatedResult", "old_version").get(0).getStrValue());
    // No row has this key, so the update matches 0 rows and setValue returns false.
    assertFalse(manager.setValue(new ConfigurationItem("UpdatedResult", "missing", ConfigurationItem.TYPE_STRING, "x", null)));
  }

  @Test(expected = ConfigurationItem.TypeMismatchExceprion.class)
  public void setStrValueRejectsANonStringItem()
    throws Exception
  {
    // The type check runs first, so this throws without any allowed values being set.
    new ConfigurationItem("Display", "contrast", ConfigurationItem.TYPE_INT, "3", null).setStrValue("4");
  }

  @Test
  public void setStrValueKeepsToTheAllowedValues()
    throws Exception
  {
    ConfigurationItem item = new ConfigurationItem("Display", "mode", ConfigurationItem.TYPE_STRING, "day", Arrays.asList("day", "night"));
    item.setStrValue("night");
    try
    {
      item.setStrValue("dusk");
      throw new AssertionError("dusk was taken");
    }
    catch (ConfigurationItem.BadValueRangeExceprion expected)
    {
      // The rejected call leaves the last accepted value, night, in place.
      assertEquals("night", item.getStrValue());
    }
  }

  /**
   * asInterface hands back the local object for a local binder, so the Proxy is reached through a
   * binder that passes each call to the service's.
   */
  @Test
  public void everyCallTravelsThroughTheProxy()
    throws RemoteException
  {
    final IBinder service = Robolectric.setupService(ConfigurationService.class).onBind(null);
    // A new Binder has no local interface attached, so asInterface wraps it in the Proxy, and
    // onTransact forwards each call to the service's binder.
    IConfigurationManager proxy = IConfigurationManager.Stub.asInterface(new Binder()
    {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
      {
        return service.transact(code, data, reply, flags);
      }
    });
    assertFalse(proxy instanceof ConfigurationManager);
    assertEquals(Collections.singletonList("UpdatedResult"), proxy.getOwnerList());
    assertEquals(Collections.singletonList("old_version"), proxy.getKeyList("UpdatedResult"));
    assertEquals(Collections.emptyList(), proxy.getListItem("UpdatedResult", "old_version"));
    assertTrue(proxy.setValue(versionItem("2.0")));
    // A null item is marshalled as null and reaches setValue, which returns false.
    assertFalse(proxy.setValue(null));
    assertEquals("2.0", proxy.getConfItemList("UpdatedResult").get(0).getStrValue());
    assertEquals("2.0", proxy.getValue("UpdatedResult", "old_version").get(0).getStrValue());
    List<ConfigurationItem> items = proxy.getValueFormConfItem(versionItem(null));
    assertEquals("old_version", items.get(0).getKey());
    assertEquals("2.0", items.get(0).getStrValue());
  }
}
