package com.soldarix;

/**
 * Objeto completo com informao de um equipamento.
 */
public class DeviceInfo implements Comparable
{

  /**
   * The -9999 default equals DeviceList.ID_UNKNOWN, so getId resolves the id from the model on its
   * first call.
   */
  private int id = -9999;
  private String serial;
  private String model;
  private String tradeName;
  private String sku = "";
  /**
   * Entries built without an OEM keep -1, which matches no OemEnum ordinal.
   */
  private int oemId = -1;
  /**
   * -1 marks these three as unset; zero counts as a real value.
   */
  private int memoryMap = -1;
  private int hardware = -1;
  private int firmware = -1;
  /**
   * Defaults to 1, so hardware 2 and firmware 15 give "1.2.15".
   */
  private int preffix = 1;

  public DeviceInfo(int id)
  {
    this.id = id;
  }

  public DeviceInfo(String model)
  {
    // An unmatched model leaves ID_UNKNOWN, which getId retries later. A null model throws.
    id = DeviceList.getIdByModel(model);
    this.model = model;
  }

  public DeviceInfo(int id, String model)
  {
    this.id = id;
    this.model = model;
  }

  public DeviceInfo(int id, String model, String serial)
  {
    this.id = id;
    this.model = model;
    this.serial = serial;
  }

  public DeviceInfo(String sku, int id, String model)
  {
    this.id = id;
    this.sku = sku;
    this.model = model;
  }

  public DeviceInfo(String sku, int id, String model, int oemId)
  {
    this.oemId = oemId;
    this.id = id;
    this.sku = sku;
    this.model = model;
  }

  public DeviceInfo(String sku, int id, String model, String tradeName,
      int oemId)
  {
    this.oemId = oemId;
    this.id = id;
    this.sku = sku;
    this.model = model;
    this.tradeName = tradeName;
  }

  /**
   * Verifica se o objeto possui todos os dados obrigatrios preenchidos
   */
  public boolean hasAllInfo()
  {
    // Reads the field directly, so an id that getId could still resolve from the model counts as
    // missing here.
    if ((this.id != DeviceList.ID_UNKNOWN) &&
        (this.memoryMap > -1) &&
        (this.hardware > -1) &&
        (this.firmware > -1))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Recupera a verso completa.
   * @return
   */
  public String getDeviceFullVersion()
  {
    // Returns "" rather than a partial string when the prefix is not positive or either version is
    // unset.
    if (this.preffix > 0 &&
        this.hardware >= 0 &&
        this.firmware >= 0)
    {
      return this.preffix + "." +
          this.hardware + "." +
          this.firmware;
    }
    else
    {
      return "";
    }
  }

  /**
   * Modifica o preffixo da verso.
   * @param preffix
   */
  public void setVersionPreffix(int preffix)
  {
    this.preffix = preffix;
  }

  /**
   * Recupera o preffixo da verso.
   * @return
   */
  public int getVersionPreffix()
  {
    return this.preffix;
    
  }
  
  /**
   * Recupera o modelo do dispositivo.
   * @return
   */
  public String getModel()
  {
    return this.model;
  }

  /**
   * Recupera o nome comercial do dispositivo.
   * @return
   */
  public String getTradeName()
  {
    if ((this.tradeName == null) || this.tradeName.length() <= 0)
    {
      return this.model;
    }
    else
    {
      return this.tradeName;
    }
  }

  /**
   * Recupera o nmero de srie do objeto.
   * @return
   */
  public String getSerial()
  {
    return this.serial;
  }

  /**
   * Recupera o nmero de identificador
   * @return
   */
  public int getId()
  {
    // A found id is kept. An unmatched model stays ID_UNKNOWN and repeats the search on every
    // call. The model must not be null here.
    if (this.id <= DeviceList.ID_UNKNOWN)
    {
      this.id = DeviceList.getIdByModel(this.model);
    }

    return this.id;
  }

  /**
   * Recupera o nmero SKU.
   * @return
   */
  public String getSku()
  {
    return this.sku;
  }

  /**
   * Recupera o nmero OEM do equipamento.
   * @return
   */
  public int getOemId()
  {
    return this.oemId;
  }

  /**
   * Modifica o nome do modelo.
   * @param model
   */
  public void setModel(String model)
  {
    this.model = model;
  }

  /**
   * Modifica o nmero de srie.
   * @param serial
   */
  public void setSerial(String serial)
  {
    this.serial = serial;
  }

  /**
   * Modifica o nmero identificador.
   * @param id
   */
  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * Recupera o nmero do memory map.
   * @return
   */
  public int getMemoryMap()
  {
    return this.memoryMap;
  }

  /**
   * Modifica o nmero do memory map.
   * @param memoryMap
   */
  public void setMemoryMap(int memoryMap)
  {
    this.memoryMap = memoryMap;
  }

  /**
   * Recupera o nmero da verso de hardware.
   * @return
   */
  public int getHardware()
  {
    return this.hardware;
  }

  /**
   * Modifica o nmero da verso de hardware.
   * @param hardware
   */
  public void setHardware(int hardware)
  {
    this.hardware = hardware;
  }

  /**
   * Recupera o nmero da verso de firmware.
   * @return
   */
  public int getFirmware()
  {
    return this.firmware;
  }

  /**
   * Modifica o nmero da verso de firmware.
   * @param firmware
   */
  public void setFirmware(int firmware)
  {
    this.firmware = firmware;
  }

  /**
   * Compara dois objetos.
   * @param obj
   * @return
   */
  public int compareTo(Object obj)
  {
    if(obj instanceof DeviceInfo)
    {
      // Orders by model only, case-sensitively, and both models must be non-null. Any other type
      // compares as equal.
      return this.model.compareTo(((DeviceInfo)obj).model);
    }

    return 0;
  }
}
