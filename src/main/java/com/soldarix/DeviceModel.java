/*
 * Holds one device's identity (numeric id, model name, serial) together with three version parts
 * and a memory map value, and every constructor starts these four numbers at -1 to mean "not known
 * yet". The model-only constructor and getId both turn a model name into an id through
 * DeviceList.getIdByModel. getDeviceFullVersion joins the version parts only after all three have
 * been set to non-negative values.
 */
package com.soldarix;

public class DeviceModel
{
 private int id;
 private int memoryMap, hardware, firmware,preffix;
 private String  model;
 private String  serial;
 public DeviceModel(int id, String model, String serial)
 {
  memoryMap = -1;
  hardware = -1;
  firmware = -1;
  preffix = -1;
  this.id = id;
  this.model = model;
  this.serial = serial;
 }
 public DeviceModel( int id, String model )
 {
  memoryMap = -1;
  hardware = -1;
  firmware = -1;
  preffix = -1;
  this.id = id;
  this.model = model;
 }
 public DeviceModel( int id )
 {
  memoryMap = -1;
  hardware = -1;
  firmware = -1;
  preffix = -1;
  this.id = id;
 }
 /**
  * The id is taken from the model lookup, so an id is never passed in here.
  */
 public DeviceModel( String model )
 {
     id = -9999;
     memoryMap = -1;
     hardware = -1;
     firmware = -1;
     preffix = -1;
     id = DeviceList.getIdByModel( model );
     this.model = model;
 }
 /**
  * Returns null while any part is negative, e.g. prefix 1, hardware 2, firmware -1 gives null;
  * prefix 1, hardware 2, firmware 3 gives "1.2.3".
  */
 public String getDeviceFullVersion()
    {
        if ( preffix < 0 || hardware < 0 || firmware < 0)
        {
            return null;
        }

        return preffix+"."+hardware+"."+firmware;
    }
  public void setVersionPreffix( int version )
    {
        preffix = version;
    }

    public int getVersionPreffix( ) { return preffix; }
 public String   getModel()
 {
  return model;
 }
 public String   getSerial()
 {
  return serial;
 }
 /**
  * An id of -9999 or lower makes each call repeat the lookup by the current model and store its
  * result, so setModel followed by getId can still resolve it.
  */
 public int   getId()
 {
     if (id <= -9999)
     {
         id = DeviceList.getIdByModel( model );
     }
     return id;
 }
 public void  setModel( String modelName )
 {
     model = modelName;
 }
 public void  setSerial( String modelSerial )
 {
     serial = modelSerial;
 }
 public void  setId( int modelId )
 {
     id = modelId;
 }
    public int getMemoryMap() { return memoryMap; }

    public void setMemoryMap(int memoryMap) {
        this.memoryMap = memoryMap;
    }

    public int getHardware() {
        return hardware;
    }

    public void setHardware(int hardwareVersion ) {
        hardware = hardwareVersion;
    }

    public int getFirmware() {
        return firmware;
    }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }
}
