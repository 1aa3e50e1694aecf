/*
 * Holds a fixed in-memory catalogue of DeviceInfo entries and answers lookups between model names,
 * numeric ids, SKU strings and OEM ids. The static block fills one shared list when the class is
 * initialised, and every lookup is a linear scan of that list in insertion order, so in
 * first-match searches the earliest matching entry wins. Ids are reused by many models and OEMs,
 * so an id alone does not pick one entry and getSku needs the OEM id as well. OEM ids are the
 * OEM_* constants, whose values equal the ordinals of OemEnum because getOemIdByName returns
 * ordinals. DeviceInfo.getId calls back into getIdByModel whenever its id is at or below
 * ID_UNKNOWN.
 */
package com.soldarix;

import java.util.ArrayList;
import java.util.Collections;

/**
 *
 * Lista de equipamentos, identificados atravs da
 * classe DeviceInfo devidamente preenchida.
 *
 */
public class DeviceList
{

  /**
   * Single shared, mutable list. It is declared before the static block so it already exists when
   * that block runs, since static initialisers execute in source order. Its order decides which
   * entry the first-match lookups return.
   */
  private static final ArrayList<DeviceInfo> deviceList = new ArrayList<>();
  public static final String FOO = "DELETE";

  /**
   * These values match the ordinals of OemEnum in the same order, 0 to 9. That matters because
   * getOemIdByName returns an ordinal, while getModelListByOemId and getSku compare against the
   * oemId stored from these constants. Entries built without an OEM keep DeviceInfo's default
   * oemId of -1, which none of these constants uses.
   */
  public static final int OEM_SOLDARIX = 0;
  public static final int OEM_TENTECH = 1;
  public static final int OEM_CIRCUTOR = 2;
  public static final int OEM_CIRPROTEC = 3;
  public static final int OEM_SOURCETRONIC = 4;
  public static final int OEM_MINIPA = 5;
  public static final int OEM_AEMC = 6;
  public static final int OEM_CATU = 7;
  public static final int OEM_PHENIX = 8;
  public static final int OEM_TINSLEY = 9;


  /**
   * Sentinel for an unresolved id. It equals DeviceInfo's initial id, and DeviceInfo.getId treats
   * any id at or below it as unresolved and retries getIdByModel. Every catalogue id is above it,
   * so it never matches a stored entry.
   */
  public static final int ID_UNKNOWN = -9999;
  /**
   * Ids are not unique: several constants share 0, -1, -2, -3 or -4, and many catalogue entries of
   * different models and OEMs reuse one id. Negative values are still valid ids here, because only
   * values at or below ID_UNKNOWN count as unknown.
   */
  public static final int ID_MD5KVR = 5000;
  public static final int ID_MD10KVx = 10001;
  public static final int ID_MD2560e = 0;
  public static final int ID_MD10KVR = 10000;
  public static final int ID_MD15KVR = 15000;
  public static final int ID_MPK203x = -1;
  public static final int ID_MPK253 = -1;
  public static final int ID_MPK103x = -1;
  public static final int ID_6290 = 6290;
  public static final int ID_MPK105x = -2;
  public static final int ID_MPK215e = -2;
  public static final int ID_MPK257 = 257;
  public static final int ID_MPK256 = 256;
  public static final int ID_MPK105R = 105;
  public static final int ID_MPK215R = 215;
  public static final int ID_EM5254 = 5254;
  public static final int ID_EM4056 = -3;
  public static final int ID_EM4055 = -3;
  public static final int ID_TM25M = -4;
  public static final int ID_MD1035e = 0;
  public static final int ID_EM4050 = 4050;
  public static final int ID_EM4050AT = 4051;
  public static final int ID_EM4058 = 4058;
  public static final int ID_TM25R = 25;
  public static final int ID_EM4065 = 4065;
  public static final int ID_MD5075x = 0;
  public static final int ID_MD5060e = 0;
  public static final int ID_MD5060x = 0;
  public static final int ID_MD1035x = 0;
  public static final int ID_MD5050S = 0;
  public static final int ID_TM25t = 26;
  public static final int ID_MTD20KWR = 20;
  public static final int ID_TR8703 = -5;
  public static final int ID_DT70KV = 70;
  public static final int ID_HP30KV = 30000;
  public static final int ID_HP60KV = 60000;
  public static final int ID_HP80KV = 80;
  public static final int ID_MD5050s = 0;

  /**
   * Placeholder SKU given to every entry that has none. Because many entries share it,
   * getModelBySku with this value returns the model of the first entry in the list.
   */
  public static final String SKU_NOT_APPLICABLE = "##";

  public static final String SKU_SOLDARIX_MD5KVR = "19";
  public static final String SKU_TENTECH_MD5KVR = "20";
  public static final String SKU_SOURCETRONIC_MD5KVR = "54";
  
  public static final String SKU_SOLDARIX_MD10KVx = "43";
  public static final String SKU_TENTECH_MD10KVx = "44";
  
  public static final String SKU_CIRCUTOR_MD10KVe = "45";
  public static final String SKU_SOLDARIX_MD10KVR = "21";
  public static final String SKU_TENTECH_MD10KVR = "22";
  public static final String SKU_SOURCETRONIC_MD10KVR = "65";
  public static final String SKU_TINSLEY_INS_6010kV = "23";
  
  public static final String SKU_CIRCUTOR_MD_10KVr = "49";
  public static final String SKU_CIRCUTOR_MH_10r = "50";
  public static final String SKU_CIRCUTOR_TL6e = "18";

  
  public static final String SKU_SOLDARIX_MD15KVR = "24";
  public static final String SKU_TENTECH_MD15KVR = "25";
  public static final String SKU_SOURCETRONIC_MD15KVR = "66";
  
  public static final String SKU_SOLDARIX_MPK257 = "12";
  public static final String SKU_TENTECH_MPK257 = "13";
  public static final String SKU_SOURCETRONIC_MPK257 = "56";
  public static final String SKU_PHENIX_MRM_10E_V2 = "35";
  
  public static final String SKU_SOLDARIX_MPK256 = "10";
  public static final String SKU_TENTECH_MPK256 = "11";
  public static final String SKU_SOURCETRONIC_MPK256 = "51";

  
  /**
   * SKUs are compared as exact strings with equals, so leading zeros matter: "04" matches this
   * entry but "4" does not.
   */
  public static final String SKU_SOLDARIX_MPK105R = "04";
  public static final String SKU_TENTECH_MPK105R = "05";

  public static final String SKU_SOLDARIX_MPK215R = "07";
  public static final String SKU_TENTECH_MPK215R = "08";
  public static final String SKU_SOURCETRONIC_MPK215R = "57";
  
  public static final String SKU_SOLDARIX_EM4050 = "14";
  public static final String SKU_TENTECH_EM4050 = "15";
  public static final String SKU_SOLDARIX_EM4050AT = "59";
  public static final String SKU_TENTECH_EM4050AT = "60";

  public static final String SKU_SOLDARIX_EM4058 = "16";
  public static final String SKU_TENTECH_EM4058 = "17";

  public static final String SKU_CIRCUTOR_TL6r = "40";
  
  public static final String SKU_SOLDARIX_MTD20KWR = "52";
  public static final String SKU_TENTECH_MTD20KWR = "53";

  public static final String SKU_SOLDARIX_TM25R= "47";
  public static final String SKU_TENTECH_TM25R = "48";
  public static final String SKU_SOURCETRONIC_TM25R = "55";

  public static final String SKU_PHENIX_ER25K = "46";
  public static final String SKU_PHENIX_ER25 = "38";
  public static final String SKU_CIRPROTEC_GTEST = "39";
  
  public static final String SKU_SOLDARIX_EM4065 = "63";
  public static final String SKU_TENTECH_EM4065= "64";

  public static final String SKU_SOLDARIX_TM25t = "68";
  public static final String SKU_TENTECH_TM25t = "69";

  public static final String SKU_SOLDARIX_DT70KV = "00";
  public static final String SKU_TENTECH_DT70KV = "01";

  public static final String SKU_SOLDARIX_HP30KV = "28";
  public static final String SKU_TENTECH_HP30KV = "29";
  
  public static final String SKU_SOLDARIX_HP60KV = "30";
  public static final String SKU_TENTECH_HP60KV = "31";
  public static final String SKU_SOURCETRONIC_HP60KV = "62";
  
  public static final String SKU_SOLDARIX_HP80KV = "02";
  public static final String SKU_TENTECH_HP80KV = "03";
  
  public static final String SKU_SOLDARIX_KV25 = "26";
  public static final String SKU_TENTECH_KV25 = "27";

  
  public static final String SKU_PHENIX_MRM_100_V2 = "06";
  public static final String SKU_PHENIX_MRM_200_V2 = "09";
  public static final String SKU_PHENIX_MRM_10_V2 = "37";
  public static final String SKU_PHENIX_460_6E = "32";
  public static final String SKU_PHENIX_480_10E = "41";
  public static final String SKU_PHENIX_PM10A = "42";
  public static final String SKU_PHENIX_PM5A3 = "33";
  
  public static final String SKU_TINSLEY_MO5893_10A = "36";
  public static final String SKU_TINSLEY_MO5893_10AT = "58";
  public static final String SKU_TINSLEY_HP1080kV   = "61";
  
  public static final String SKU_PHENIX_PM10A3 = "34";


  /**
   * Obtm a lista de equipamentos gerenciados pelo sistema.
   * @return
   */
  public static ArrayList<DeviceInfo> getDeviceInfoList()
  {
    // Returns the live list itself, not a copy, so anything a caller adds, removes or reorders
    // changes the results of every lookup in this class.
    return deviceList;
  }

  /**
   * Recupera o identificador do equipamento a partir do nome do modelo.
   * @param model
   * @return
   */

  public static int getIdByModel(String model)
  {
    // Only the argument is trimmed, and both sides are upper-cased, so the match ignores
    // surrounding spaces and letter case. A null model throws NullPointerException here.
    String usModel = model.trim();

    for (DeviceInfo deviceInfo : deviceList)
    {
      if (deviceInfo.getModel().toUpperCase().equals(usModel.toUpperCase()))
      {
        // Returns on the first hit, so when a model appears under several OEMs the earliest
        // entry's id is used. For example, a padded lower-case spelling of a model listed with id
        // 5000 still returns 5000.
        return deviceInfo.getId();
      }
    }

    // No match yields ID_UNKNOWN. A DeviceInfo that resolves through this path stores that value
    // and retries the lookup on its next getId call.
    return ID_UNKNOWN;
  }

  /**
   * Recupera o nome do modelo a partir do SKU.
   * @param sku
   * @return
   */

  public static String getModelBySku(String sku)
  {
    for (DeviceInfo deviceInfo : deviceList)
    {
      // Exact, case-sensitive comparison without trimming. A null sku never equals a stored SKU,
      // so it falls through to the UNKNOWN result.
      if (deviceInfo.getSku().equals(sku))
      {
        return deviceInfo.getModel();
      }
    }

    // The not-found result is this literal string rather than null or an exception, unlike getSku.
    return "UNKNOWN";
  }

  /**
   * Recupera o SKU a partir do codigo do produto e do codigo do fabricante.
   * @param productId
   * @param manufacturerID
   * @return
   * @throws DeviceNotFoundException
   */
  public static String getSku(int productId, int manufacturerID)
    throws DeviceNotFoundException
  {
    for (DeviceInfo deviceInfo : deviceList)
    {

      // Both conditions are needed because ids repeat across OEMs. For example, getSku(257, 0)
      // skips the OEM-less entry with id 257, whose oemId is -1, and returns "12". Entries built
      // with the three-argument constructor match only when manufacturerID is -1.
      if (deviceInfo.getOemId() == manufacturerID &&
          deviceInfo.getId() == productId)
      {

        return deviceInfo.getSku();
      }
    }
    // Any id and OEM pair absent from the list ends here, including an id that exists only under a
    // different OEM.
    throw new DeviceNotFoundException(String.format(
        "No device was found: id=%s, oem=%s", productId, manufacturerID));
  }

  /**
   * Recupera informaes de equipamento a partir do nome de equipamento.
   * @param model
   * @return
   */
  public static DeviceInfo getDeviceByModel(String model)
  {
    // Starts as ID_UNKNOWN so that an unmatched model yields an unresolved DeviceInfo.
    int id = ID_UNKNOWN;
    for (DeviceInfo deviceInfo : deviceList)
    {
      // Unlike getIdByModel, the argument is not trimmed and the loop does not stop at the first
      // hit, so the last matching entry's id wins. With a leading space no entry matches and id
      // stays ID_UNKNOWN. The returned object's getId later trims the model and resolves it
      // through getIdByModel.
      if (deviceInfo.getModel().toUpperCase().equals(model.toUpperCase()))
      {
        id = deviceInfo.getId();
      }
    }

    // Builds a new object from the caller's spelling of the model, not the catalogue's. It gets
    // the default SKU and oemId -1, and its memoryMap, hardware and firmware stay -1, so
    // hasAllInfo is false until those are set.
    return new DeviceInfo(id, model);
  }

  /**
   * Listagem de identificadores de fabricantes.
   */
  public enum OemEnum
  {
    /**
     * Order is significant: each constant's ordinal is its OEM id and matches the OEM_* values 0
     * to 9, so inserting or reordering a constant shifts every id after it.
     */
    SOLDARIX, TENTECH, CIRCUTOR, CIRPROTEC, SOURCETRONIC, MINIPA, AEMC, CATU,
    PHENIX, TINSLEY
  }

  /**
   * Recupera nmero de indentificador a partir do nome.
   * @param oemName
   * @return
   */
  public static int getOemIdByName(String oemName)
  {
    // Upper-cases the argument and tests it as a prefix against each constant name in ordinal
    // order, so extra text after a known name still matches. A null name throws
    // NullPointerException.
    String usOemName = oemName.toUpperCase();
    for (OemEnum ve : OemEnum.values())
    {
      if (usOemName.startsWith(ve.name()))
      {
        return ve.ordinal();
      }
    }

    // An unrecognised name returns ID_UNKNOWN (-9999), not -1, so passing the result to
    // getModelListByOemId yields an empty list.
    return ID_UNKNOWN;
  }

  /**
   * Recupera lista de modelos a partir do  nmero de identificao do codigo do
   * fabricante.
   * @param oemId
   * @return
   */
  public static ArrayList<DeviceInfo> getModelListByOemId(int oemId)
  {
    // A fresh list is returned, but it holds the same DeviceInfo objects as the shared catalogue,
    // so changing an element also changes the catalogue.
    ArrayList<DeviceInfo> modelList = new ArrayList<>();

    for (DeviceInfo deviceInfo : deviceList)
    {
      // OEM id -1 selects the entries created without an OEM.
      if (deviceInfo.getOemId() == oemId)
      {
        modelList.add(deviceInfo);
      }
    }

    // Sorts by DeviceInfo.compareTo, which compares model strings with String.compareTo. The order
    // is therefore case-sensitive: digits come before upper-case letters and upper-case before
    // lower-case. Collections.sort is stable, so equal models keep catalogue order.
    Collections.sort(modelList);
    return modelList;
  }

  /**
   * Runs once when the class is initialised. List order here is the tie-break for every
   * first-match lookup, so moving an entry can change what getIdByModel, getModelBySku and getSku
   * return.
   */
  static
  {
    // A model is listed once per OEM that sells it, each copy with its own oemId, so
    // getModelListByOemId returns it under each of those OEMs.
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD1035e, "MD1035e", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD1035e, "MD1035e", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD1035x, "MD1035x", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD1035x, "MD1035x", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD2560e, "MD2560e", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD2560e, "MD2560e", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5050S, "MD5050S", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5050S, "MD5050S", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5060e, "MD5060e", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5060e, "MD5060e", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5060e, "MD5060e", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5060x, "MD5060x", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5060x, "MD5060x", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5075x, "MD5075x", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5075x, "MD5075x", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD5075x, "MD5075x", OEM_SOURCETRONIC));
    // Entries built with five arguments carry a separate trade name. Lookups match on the model
    // string, while DeviceInfo.getTradeName returns this trade name and falls back to the model
    // for entries without one.
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, 0, "INS6005kV", "INS-6005kV", OEM_TINSLEY));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, 0, "PM5A2", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, 0, "CW11382", OEM_CATU));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MD5KVR, ID_MD5KVR, "MD5KVR", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MD5KVR, ID_MD5KVR, "MD5KVR", OEM_TENTECH));
    // Entries under other model names reuse an existing product id, so getIdByModel maps
    // differently named models to the same id and getSku tells them apart only by OEM.
    deviceList.add(new DeviceInfo(SKU_PHENIX_PM5A3, ID_MD5KVR, "PM5A3", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_MD5KVR, ID_MD5KVR, "MD5KVR", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MD10KVx, ID_MD10KVx, "MD10KVx", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MD10KVx, ID_MD10KVx, "MD10KVx", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MD10KVx, "MD10KVx", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_PHENIX_PM10A, ID_MD10KVx, "PM10A", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_CIRCUTOR_MD10KVe, ID_MD10KVx, "MD10KVe", OEM_CIRCUTOR));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MD10KVR, ID_MD10KVR, "MD10KVR", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MD10KVR, ID_MD10KVR, "MD10KVR", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_MD10KVR, ID_MD10KVR, "MD10KVR", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_TINSLEY_INS_6010kV, ID_MD10KVR, "INS-6010kV", OEM_TINSLEY));
    deviceList.add(new DeviceInfo(SKU_PHENIX_PM10A3, ID_MD10KVR, "PM10A3", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_CIRCUTOR_MD_10KVr, ID_MD10KVR, "MD-10KVr", OEM_CIRCUTOR));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MD15KVR, ID_MD15KVR, "MD15KVR", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MD15KVR, ID_MD15KVR, "MD15KVR", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_MD15KVR, ID_MD15KVR, "MD15KVR", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK203x, "MPK203x", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK203x, "MPK203x", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK203x, "MO5889200A", "MO-5889-200A", OEM_TINSLEY));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK103x, "MPK103x", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK103x, "MPK103x", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK103x, "MH100", OEM_CIRCUTOR));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_6290, "6290", OEM_AEMC));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK105x, "MPK105x", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK105x, "MPK105x", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK105x, "MPK105x", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK105x, "MRM100A", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK215e, "MPK215e", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK215e, "MPK215e", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK215e, "MPK215e", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK215e, "MO-5890", OEM_TINSLEY));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK215e, "MRM200", OEM_PHENIX));
    // The three-argument constructor sets no OEM, so this entry keeps oemId -1. Among OEM-filtered
    // lookups it is found only with OEM id -1, though model and SKU lookups still reach it.
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK253, "MPK253"));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_MPK257, "MPK2000"));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MPK257, ID_MPK257, "MPK257", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MPK257, ID_MPK257, "MPK257", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_PHENIX_MRM_10E_V2, ID_MPK257, "MRM-10E-V2", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MPK256, ID_MPK256, "MPK256", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MPK256, ID_MPK256, "MPK256", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_MPK256, ID_MPK256, "MPK256", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_CIRCUTOR_MH_10r, ID_MPK256, "MH-10r", OEM_CIRCUTOR));
    deviceList.add(new DeviceInfo(SKU_TINSLEY_MO5893_10A, ID_MPK256, "MO5893-10A", "MO-5893-10A", OEM_TINSLEY));
    deviceList.add(new DeviceInfo(SKU_TINSLEY_MO5893_10AT, ID_MPK257, "MO589310AT", "MO-5893-10AT", OEM_TINSLEY));
    deviceList.add(new DeviceInfo(SKU_PHENIX_MRM_10_V2, ID_MPK256, "MRM-10-V2", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MPK105R, ID_MPK105R, "MPK105R", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MPK105R, ID_MPK105R, "MPK105R", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_PHENIX_MRM_100_V2, ID_MPK105R, "MRM-100-V2", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MPK215R, ID_MPK215R, "MPK215R", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MPK215R, ID_MPK215R, "MPK215R", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_PHENIX_MRM_200_V2, ID_MPK215R, "MRM-200-V2", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_MPK257, ID_MPK257, "MPK257", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_MPK215R, ID_MPK215R, "MPK215R", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM5254, "EM5254"));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM4055, "EM4055", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM4055, "EM4055", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM4055, "EM4055", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM4055, "TL5", OEM_CIRCUTOR));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM4056, "EM4056", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM4056, "EM4056", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_TM25M, "TM25M", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_TM25M, "TM25M", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_TM25R, ID_TM25R, "TM25R", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_TM25R, ID_TM25R, "TM25R", OEM_TENTECH));   
    deviceList.add(new DeviceInfo(SKU_PHENIX_ER25K, ID_TM25R, "ER25K", OEM_PHENIX));    
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_EM4050, ID_EM4050, "EM4050", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_EM4058, ID_EM4058, "EM4058", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_EM4058, ID_EM4058, "EM4058", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_EM4058, "EM4058", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_EM4050AT, ID_EM4050AT, "EM4050AT", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_EM4050AT, ID_EM4050AT, "EM4050AT", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_PHENIX_ER25, ID_EM4058, "ER25", OEM_PHENIX));
    deviceList.add(new DeviceInfo(SKU_CIRPROTEC_GTEST, ID_EM4058, "GTEST", OEM_CIRPROTEC));
    deviceList.add(new DeviceInfo(SKU_CIRCUTOR_TL6e, ID_EM4058, "TL6e", OEM_CIRCUTOR));
    deviceList.add(new DeviceInfo(SKU_CIRCUTOR_TL6r, ID_EM4058, "TL6r", OEM_CIRCUTOR));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_EM4065, ID_EM4065, "EM4065", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_EM4065, ID_EM4065, "EM4065", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_MTD20KWR, ID_MTD20KWR, "MTD20KWR", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_MTD20KWR, ID_MTD20KWR, "MTD20KWR", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_TM25R, ID_TM25R, "TM25R", OEM_SOURCETRONIC));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_TM25t, ID_TM25t, "TM25t", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_TM25t, ID_TM25t, "TM25t", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_NOT_APPLICABLE, ID_TR8703, "TR8703"));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_DT70KV, ID_DT70KV, "DT70KV", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_DT70KV, ID_DT70KV, "DT70KV", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_HP30KV, ID_HP30KV, "HP30KV", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_HP30KV, ID_HP30KV, "HP30KV", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_HP60KV, ID_HP60KV, "HP60KV", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_HP60KV, ID_HP60KV, "HP60KV", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_SOURCETRONIC_HP60KV, ID_HP60KV, "HP60KV", OEM_SOURCETRONIC));    
    deviceList.add(new DeviceInfo(SKU_PHENIX_460_6E, ID_HP60KV, "460-6E", OEM_PHENIX));    
    deviceList.add(new DeviceInfo(SKU_SOLDARIX_HP80KV, ID_HP80KV, "HP80KV", OEM_SOLDARIX));
    deviceList.add(new DeviceInfo(SKU_TENTECH_HP80KV, ID_HP80KV, "HP80KV", OEM_TENTECH));
    deviceList.add(new DeviceInfo(SKU_PHENIX_480_10E, ID_HP80KV, "480-10E", OEM_PHENIX));    
    // Adding an entry to this block is enough for every lookup to see it, since none of them keeps
    // a separate index; an entry placed last loses any first-match tie to earlier ones.
    deviceList.add(new DeviceInfo(SKU_TINSLEY_HP1080kV, ID_HP80KV, "HP-1080KV", OEM_TINSLEY));
  }

}
