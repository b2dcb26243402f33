/*
 * Callback reporting a finished data sync, or a network or API-key failure.
 */
package com.pribetec.scanner2018.Interfaces;

public interface IOakDataSync {
  enum Error {
    INTERNET_FAIL,
    INVALID_API_KEY
  }

  void onDataSyncDone();
  void onError(Error error);
}
