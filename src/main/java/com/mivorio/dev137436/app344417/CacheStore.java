/*
 * Interface for a named key-value store whose entries carry a CacheItem.Type. Values are read and
 * written by key as int, string or boolean, alongside file and download path lookups and listener
 * registration.
 */
package com.mivorio.dev137436.app344417;

public interface CacheStore {

  public void addListener(CacheStore.Listener listener);

  public boolean isCached(String key);

  public boolean isDownloaded(String key);

  public int getInt(String key);

  public void putInt(String key, int value);

  public void putIntWithType(String key, int value, CacheItem.Type type);

  public CacheItem getItem(String key);

  public CacheItem.Type getType(String key);

  public void putType(String key, CacheItem.Type type);

  public String getStringValue(String key);

  public void putString(String key, String value);

  public String getFilePath(String key);

  public String getDownloadPath(String key);

  public String getName();

  public void putBoolean(String key, boolean value);

  /**
   * Callback receiving a key together with its CacheItem.Type. The implementation behind
   * addListener decides when it is called.
   */
  public interface Listener {

    public void onChanged(String key, CacheItem.Type type);
  }
}
