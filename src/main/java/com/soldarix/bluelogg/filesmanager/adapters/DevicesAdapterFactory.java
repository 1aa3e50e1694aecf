/*
 * Builds one DeviceAdapter per supported device id when constructed and keeps them in a map keyed
 * by that id, so callers get the adapter for a test's device through getAdapter. Several ids reuse
 * an adapter class, but each id gets its own instance with its own date and time formats. Every
 * adapter is handed this factory, which holds a single GoogleMaps object created on demand.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.extended.GoogleMaps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DevicesAdapterFactory {

  @SuppressLint("UseSparseArrays")
  private final Map<Integer, DeviceAdapter> mAdapterMap = new HashMap<>();

  private final Activity mActivity;

  private GoogleMaps mGoogleMap;

  public DevicesAdapterFactory(Activity activity) {
    this.mActivity = activity;
    // AdapterDT70KV
    mAdapterMap.put(70, new AdapterDT70KV(activity, 70, this));
    // AdapterHPXXKV
    mAdapterMap.put(30000, new AdapterHPXXKV(activity, 30000, this));
    mAdapterMap.put(60000, new AdapterHPXXKV(activity, 60000, this));
    mAdapterMap.put(80, new AdapterHPXXKV(activity, 80, this));
    // AdapterMDXXKVR
    mAdapterMap.put(5000, new AdapterMDXXKVR(activity, 5000, this));
    mAdapterMap.put(10000, new AdapterMDXXKVR(activity, 10000, this));
    mAdapterMap.put(15000, new AdapterMDXXKVR(activity, 15000, this));
    // AdapterMD10KVx
    mAdapterMap.put(10001, new AdapterMD10KVx(activity, 10001, this));
    // AdapterMPKXXX
    mAdapterMap.put(256, new AdapterMPKXXX(activity, 256, this));
    // AdapterMPKXXX
    mAdapterMap.put(257, new AdapterMPKXXX(activity, 257, this));
    // AdapterMPKXXXR
    mAdapterMap.put(105, new AdapterMPKXXXR(activity, 105, this));
    mAdapterMap.put(215, new AdapterMPKXXXR(activity, 215, this));
    // AdapterMTD20KWR
    mAdapterMap.put(20, new AdapterMTD20KWR(activity, 20, this));
    // AdapterTMXXR
    mAdapterMap.put(25, new AdapterTMXXR(activity, 25, this));
    mAdapterMap.put(26, new AdapterTMXXR(activity, 26, this));
    // AdapterEM40XX
    mAdapterMap.put(4058, new AdapterEM40XX(activity, 4058, this));
  }

  /**
   * Created on the first call and reused afterwards; the cast throws ClassCastException if the
   * factory was built with an Activity that is not a FragmentActivity.
   */
  protected GoogleMaps getMapInstance() {
    if (mGoogleMap == null) {
      mGoogleMap = new GoogleMaps((FragmentActivity) mActivity);
    }
    return mGoogleMap;
  }

  @Nullable
  public DeviceAdapter getAdapter(int deviceId) {
    // Returns null for any id not registered in the constructor, so callers must check the result.
    return mAdapterMap.get(deviceId);
  }

  public void setDateTimeFormats(int dateFormat, int timeFormat) {
    Collection<DeviceAdapter> values = mAdapterMap.values();
    for (DeviceAdapter adapter : values) {
      // Only adapters put into the map by the constructor are updated, since nothing else adds
      // entries to it.
      adapter.setDateTimeFormats(dateFormat, timeFormat);
    }
  }
}
