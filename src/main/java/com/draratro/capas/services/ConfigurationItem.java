/*
 * Carries one configuration value with its owner, key, type and list of allowed values, and
 * crosses Binder as a Parcelable. writeToParcel fixes the Parcel layout, and CREATOR reads it back
 * in the same order, so the two must change together. setStrValue is the one mutator, and it
 * guards the value by type and by the allowed list.
 */
package com.draratro.capas.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One configuration value, named by owner and key. A string item takes any value of its allowed
 * values, or any value at all when it has none.
 */
public class ConfigurationItem
  implements Parcelable
{
  public static final int TYPE_STRING = 0;
  public static final int TYPE_INT = 1;

  public static final Parcelable.Creator<ConfigurationItem> CREATOR = new Parcelable.Creator<ConfigurationItem>()
  {
    public ConfigurationItem createFromParcel(Parcel source)
    {
      // Read in the order writeToParcel writes.
      return new ConfigurationItem(source.readString(), source.readString(), source.readInt(), source.readString(), source.createStringArrayList());
    }

    public ConfigurationItem[] newArray(int size)
    {
      return new ConfigurationItem[size];
    }
  };

  private String mOwner;
  private String mKey;
  private int mType;
  private String mStrValue;
  /**
   * Never null, because the constructor swaps a null list for an empty one; an empty list means
   * any value is allowed.
   */
  private List<String> mValueList;

  public ConfigurationItem(String owner, String key, int type, String strValue, List<String> valueList)
  {
    this.mOwner = owner;
    this.mKey = key;
    this.mType = type;
    this.mStrValue = strValue;
    this.mValueList = (valueList != null) ? valueList : new ArrayList<String>();
  }

  public String getOwner()
  {
    return this.mOwner;
  }

  public String getKey()
  {
    return this.mKey;
  }

  public String getStrValue()
  {
    return this.mStrValue;
  }

  /**
   * The type is checked before the range, and if either check throws, the old value stays in
   * place. With allowed values [day, night], night is stored, while dusk throws
   * BadValueRangeExceprion and leaves the value as it was; with an empty list, any string is
   * stored, null included.
   */
  public void setStrValue(String value)
    throws TypeMismatchExceprion, BadValueRangeExceprion
  {
    if (this.mType != TYPE_STRING)
      throw new TypeMismatchExceprion(this.mOwner + "/" + this.mKey + " is not a string item");
    if ((!this.mValueList.isEmpty()) && (!this.mValueList.contains(value)))
      throw new BadValueRangeExceprion(value + " is not allowed for " + this.mOwner + "/" + this.mKey);
    this.mStrValue = value;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.mOwner);
    dest.writeString(this.mKey);
    dest.writeInt(this.mType);
    dest.writeString(this.mStrValue);
    dest.writeStringList(this.mValueList);
  }

  public static class TypeMismatchExceprion extends Exception
  {
    public TypeMismatchExceprion(String message)
    {
      super(message);
    }
  }

  public static class BadValueRangeExceprion extends Exception
  {
    public BadValueRangeExceprion(String message)
    {
      super(message);
    }
  }
}
