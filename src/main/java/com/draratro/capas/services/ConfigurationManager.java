/*
 * Keeps configuration items in an SQLite table with one row per owner and key, and answers the
 * IConfigurationManager calls from it. Every read goes through queryItems, which builds
 * ConfigurationItem objects, or queryStrings, which returns one column; results are sorted by key
 * or by the queried column. setValue is the only write. DatabaseHelper creates the database on
 * first open and seeds the UpdatedResult/old_version row, so a fresh store already answers for
 * that item.
 */
package com.draratro.capas.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The configuration store: items kept in the app's SQLite database, one row per owner and key,
 * served over Binder through IConfigurationManager.Stub.
 */
public class ConfigurationManager extends IConfigurationManager.Stub
{
  private static final String DB_NAME = "configuration.db";
  private static final String TABLE = "configuration";
  /**
   * queryItems reads positions 0 to 4 of the cursor by this order, and those positions match the
   * ConfigurationItem constructor's arguments, so the two orders must stay in step.
   */
  private static final String[] COLUMNS = { "owner", "key", "type", "value", "value_list" };
  /**
   * Separates the allowed values in the value_list column; an empty column allows any value.
   */
  private static final String VALUE_SEPARATOR = ",";
  private DatabaseHelper mHelper;

  public ConfigurationManager(Context context)
  {
    this.mHelper = new DatabaseHelper(context);
  }

  /**
   * TextUtils.split returns an empty array for an empty string, so the empty default column
   * becomes an empty list, which ConfigurationItem treats as no limit; "day,night" becomes [day,
   * night].
   */
  private static List<String> toValueList(String valueList)
  {
    return new ArrayList<String>(Arrays.asList(TextUtils.split(valueList, VALUE_SEPARATOR)));
  }

  private List<ConfigurationItem> queryItems(String selection, String[] selectionArgs)
  {
    List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
    Cursor cursor = this.mHelper.getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, "key");
    try
    {
      while (cursor.moveToNext())
        items.add(new ConfigurationItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), toValueList(cursor.getString(4))));
    }
    finally
    {
      cursor.close();
    }
    return items;
  }

  /**
   * With distinct false, each matching row gives one entry; getOwnerList passes true so that an
   * owner with several keys is listed once.
   */
  private List<String> queryStrings(boolean distinct, String column, String selection, String[] selectionArgs)
  {
    List<String> strings = new ArrayList<String>();
    Cursor cursor = this.mHelper.getReadableDatabase().query(distinct, TABLE, new String[] { column }, selection, selectionArgs, null, null, column, null);
    try
    {
      while (cursor.moveToNext())
        strings.add(cursor.getString(0));
    }
    finally
    {
      cursor.close();
    }
    return strings;
  }

  @Override
  public List<ConfigurationItem> getConfItemList(String owner)
  {
    return queryItems("owner = ?", new String[] { owner });
  }

  @Override
  public List<String> getKeyList(String owner)
  {
    return queryStrings(false, "key", "owner = ?", new String[] { owner });
  }

  @Override
  public List<String> getListItem(String owner, String key)
  {
    // UNIQUE (owner, key) leaves at most one row here; with no row the result is an empty list,
    // and otherwise the row's column is split into its allowed values.
    List<String> valueList = queryStrings(false, "value_list", "owner = ? AND key = ?", new String[] { owner, key });
    if (valueList.isEmpty())
      return valueList;
    return toValueList(valueList.get(0));
  }

  @Override
  public List<String> getOwnerList()
  {
    return queryStrings(true, "owner", null, null);
  }

  @Override
  public List<ConfigurationItem> getValue(String owner, String key)
  {
    return queryItems("owner = ? AND key = ?", new String[] { owner, key });
  }

  @Override
  public List<ConfigurationItem> getValueFormConfItem(ConfigurationItem item)
  {
    return getValue(item.getOwner(), item.getKey());
  }

  /**
   * Stores the item's value under its owner and key. Returns false for a null item or when the
   * store has no such item.
   */
  @Override
  public boolean setValue(ConfigurationItem item)
  {
    if (item == null)
      return false;
    ContentValues values = new ContentValues();
    values.put("value", item.getStrValue());
    // Only the value column is written, so the stored type and allowed values are kept and not
    // checked here. The update returns the count of matched rows, which is 0 for an unknown owner
    // or key.
    int rows = this.mHelper.getWritableDatabase().update(TABLE, values, "owner = ? AND key = ?", new String[] { item.getOwner(), item.getKey() });
    return rows > 0;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper
  {
    DatabaseHelper(Context context)
    {
      super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // value_list defaults to an empty string, which toValueList turns into an empty list. UNIQUE
      // (owner, key) is what lets getListItem and setValue treat one owner and key as one row.
      db.execSQL("CREATE TABLE " + TABLE + " (owner TEXT NOT NULL, key TEXT NOT NULL, type INTEGER NOT NULL, value TEXT, value_list TEXT NOT NULL DEFAULT '', UNIQUE (owner, key))");
      // The one item the updater needs: the version that ran before the last update.
      ContentValues values = new ContentValues();
      values.put("owner", "UpdatedResult");
      values.put("key", "old_version");
      values.put("type", ConfigurationItem.TYPE_STRING);
      values.put("value", "");
      db.insert(TABLE, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
  }
}
