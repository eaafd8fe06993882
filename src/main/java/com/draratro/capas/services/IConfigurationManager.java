/*
 * Defines a Binder interface for a configuration service that lists owners, keys and list items
 * and reads or writes ConfigurationItem values across processes. Stub is the service side: its
 * onTransact verifies the interface token, reads the arguments from the Parcel for each
 * transaction code, calls the matching abstract method and writes the reply. Proxy is the client
 * side: each method writes the token and the arguments in the same order, sends them under the
 * same code and reads the reply back. asInterface chooses between a direct local object and a
 * Proxy. Both ends must agree on codes, descriptor and field order, or data is misread.
 */
package com.draratro.capas.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IConfigurationManager extends IInterface
{
  /**
   * Every method may throw RemoteException; through a Proxy it is raised when the transaction
   * fails or when readException finds an error reported by the service.
   */
  public abstract List<ConfigurationItem> getConfItemList(String owner)
    throws RemoteException;

  public abstract List<String> getKeyList(String owner)
    throws RemoteException;

  public abstract List<String> getListItem(String owner, String key)
    throws RemoteException;

  public abstract List<String> getOwnerList()
    throws RemoteException;

  public abstract List<ConfigurationItem> getValue(String owner, String key)
    throws RemoteException;

  /**
   * The whole item is sent, and null is allowed: it travels as a 0 presence flag with no item data
   * after it.
   */
  public abstract List<ConfigurationItem> getValueFormConfItem(ConfigurationItem item)
    throws RemoteException;

  /**
   * The boolean result crosses the process boundary as an int, 1 for true and 0 for false.
   */
  public abstract boolean setValue(ConfigurationItem item)
    throws RemoteException;

  /**
   * Service implementations extend Stub; being a Binder, it receives the incoming transactions and
   * dispatches them to the abstract methods.
   */
  public static abstract class Stub extends Binder
    implements IConfigurationManager
  {
    /**
     * Every interface token in this file is this same string written out literally, and the
     * client's writeInterfaceToken must match the server's enforceInterface or the call is
     * rejected.
     */
    private static final String DESCRIPTOR = "com.draratro.capas.services.IConfigurationManager";
    /**
     * These codes are the wire protocol shared by Stub and Proxy, numbered apart from declaration
     * order (getOwnerList is 1, setValue is 7); renumbering one breaks any client that still sends
     * the old code.
     */
    static final int TRANSACTION_getConfItemList = 4;
    static final int TRANSACTION_getKeyList = 2;
    static final int TRANSACTION_getListItem = 3;
    static final int TRANSACTION_getOwnerList = 1;
    static final int TRANSACTION_getValue = 6;
    static final int TRANSACTION_getValueFormConfItem = 5;
    static final int TRANSACTION_setValue = 7;

    /**
     * Registering this object under the descriptor lets queryLocalInterface in the same process
     * find it, so asInterface can skip parceling.
     */
    public Stub()
    {
      attachInterface(this, "com.draratro.capas.services.IConfigurationManager");
    }

    /**
     * A null binder gives null. A binder in the same process returns the Stub itself, so calls
     * become plain Java calls. Otherwise the binder is wrapped in a new Proxy on every call.
     */
    public static IConfigurationManager asInterface(IBinder binder)
    {
      IConfigurationManager manager;
      if (binder == null)
      {
        manager = null;
      }
      else
      {
        IInterface localInterface = binder.queryLocalInterface("com.draratro.capas.services.IConfigurationManager");
        if ((localInterface != null) && (localInterface instanceof IConfigurationManager))
          manager = (IConfigurationManager)localInterface;
        else
          manager = new Proxy(binder);
      }
      return manager;
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Arguments are read in exactly the order Proxy wrote them; for getListItem and getValue,
     * owner comes first and key second. Codes not listed here are passed to Binder's own handling,
     * and its return value is passed on.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case TRANSACTION_getOwnerList:
      {
        data.enforceInterface("com.draratro.capas.services.IConfigurationManager");
        List<String> ownerList = getOwnerList();
        // writeNoException must come before the payload, because Proxy calls readException before
        // it reads the result.
        reply.writeNoException();
        reply.writeStringList(ownerList);
        break;
      }
      case TRANSACTION_getKeyList:
      {
        data.enforceInterface("com.draratro.capas.services.IConfigurationManager");
        List<String> keyList = getKeyList(data.readString());
        reply.writeNoException();
        reply.writeStringList(keyList);
        break;
      }
      case TRANSACTION_getListItem:
      {
        data.enforceInterface("com.draratro.capas.services.IConfigurationManager");
        List<String> listItem = getListItem(data.readString(), data.readString());
        reply.writeNoException();
        reply.writeStringList(listItem);
        break;
      }
      case TRANSACTION_getConfItemList:
      {
        data.enforceInterface("com.draratro.capas.services.IConfigurationManager");
        List<ConfigurationItem> confItemList = getConfItemList(data.readString());
        reply.writeNoException();
        // writeTypedList writes a count and then each item, and a null list is written as -1,
        // which the client's createTypedArrayList turns back into null.
        reply.writeTypedList(confItemList);
        break;
      }
      case TRANSACTION_getValueFormConfItem:
      {
        data.enforceInterface("com.draratro.capas.services.IConfigurationManager");
        ConfigurationItem item;
        // A non-zero int flag means item fields follow; this mirrors Proxy writing 1 plus
        // writeToParcel, or 0 for a null item.
        if (data.readInt() != 0)
          item = ConfigurationItem.CREATOR.createFromParcel(data);
        else
          item = null;
        List<ConfigurationItem> valueFormConfItem = getValueFormConfItem(item);
        reply.writeNoException();
        reply.writeTypedList(valueFormConfItem);
        break;
      }
      case TRANSACTION_getValue:
      {
        data.enforceInterface("com.draratro.capas.services.IConfigurationManager");
        List<ConfigurationItem> value = getValue(data.readString(), data.readString());
        reply.writeNoException();
        reply.writeTypedList(value);
        break;
      }
      case TRANSACTION_setValue:
      {
        data.enforceInterface("com.draratro.capas.services.IConfigurationManager");
        ConfigurationItem item;
        if (data.readInt() != 0)
          item = ConfigurationItem.CREATOR.createFromParcel(data);
        else
          item = null;
        boolean result = setValue(item);
        reply.writeNoException();
        // The boolean is encoded as 1 or 0, and Proxy.setValue reads any non-zero value as true.
        reply.writeInt(result ? 1 : 0);
        break;
      }
      // Descriptor queries are answered without enforceInterface, since no interface token is sent
      // with them.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.draratro.capas.services.IConfigurationManager");
        break;
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    /**
     * Proxy holds only the remote binder. Each method takes two pooled Parcels and recycles both
     * in finally, so they go back to the pool even when transact or readException throws.
     */
    private static class Proxy
      implements IConfigurationManager
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public List<ConfigurationItem> getConfItemList(String owner)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.draratro.capas.services.IConfigurationManager");
          data.writeString(owner);
          // Flags 0 makes the call synchronous: it blocks until the service has filled the reply.
          this.mRemote.transact(Stub.TRANSACTION_getConfItemList, data, reply, 0);
          // readException rethrows any exception the service reported, so a result is only read
          // from a successful reply.
          reply.readException();
          List<ConfigurationItem> result = reply.createTypedArrayList(ConfigurationItem.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * getInterfaceDescriptor is not declared by IConfigurationManager; it returns the same token
       * the methods write.
       */
      public String getInterfaceDescriptor()
      {
        return "com.draratro.capas.services.IConfigurationManager";
      }

      public List<String> getKeyList(String owner)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.draratro.capas.services.IConfigurationManager");
          data.writeString(owner);
          this.mRemote.transact(Stub.TRANSACTION_getKeyList, data, reply, 0);
          reply.readException();
          List<String> result = reply.createStringArrayList();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public List<String> getListItem(String owner, String key)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.draratro.capas.services.IConfigurationManager");
          data.writeString(owner);
          data.writeString(key);
          this.mRemote.transact(Stub.TRANSACTION_getListItem, data, reply, 0);
          reply.readException();
          List<String> result = reply.createStringArrayList();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public List<String> getOwnerList()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.draratro.capas.services.IConfigurationManager");
          this.mRemote.transact(Stub.TRANSACTION_getOwnerList, data, reply, 0);
          reply.readException();
          List<String> result = reply.createStringArrayList();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public List<ConfigurationItem> getValue(String owner, String key)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.draratro.capas.services.IConfigurationManager");
          data.writeString(owner);
          data.writeString(key);
          this.mRemote.transact(Stub.TRANSACTION_getValue, data, reply, 0);
          reply.readException();
          List<ConfigurationItem> result = reply.createTypedArrayList(ConfigurationItem.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public List<ConfigurationItem> getValueFormConfItem(ConfigurationItem item)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.draratro.capas.services.IConfigurationManager");
          if (item != null)
          {
            data.writeInt(1);
            // Flags 0 asks the item for a plain write, with no return-value handling.
            item.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(Stub.TRANSACTION_getValueFormConfItem, data, reply, 0);
          reply.readException();
          List<ConfigurationItem> result = reply.createTypedArrayList(ConfigurationItem.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean setValue(ConfigurationItem item)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try
        {
          data.writeInterfaceToken("com.draratro.capas.services.IConfigurationManager");
          if (item != null)
          {
            data.writeInt(1);
            item.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(Stub.TRANSACTION_setValue, data, reply, 0);
          reply.readException();
          result = reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
        return result;
      }
    }
  }
}
