package com.draratro.capas.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Serves the configuration store to other processes, which reach it through
 * IConfigurationManager.Stub.asInterface.
 */
public class ConfigurationService extends Service
{
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ConfigurationManager(this);
  }
}
