package com.soldarix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Identifying an instrument from the first part of its Bluetooth name, a SKU or a model. */
public class DeviceListTest {

    @Test
    public void skuOrModelGivesModelAndId() {
        // "24-0042" names the instrument by SKU, "md10kvr-0042" by model
        assertEquals("MD15KVR", DeviceList.getModelBySku("24"));
        assertEquals(15000, DeviceList.getDeviceByModel(DeviceList.getModelBySku("24")).getId());
        assertEquals(10000, DeviceList.getDeviceByModel("md10kvr").getId());
        assertEquals(70, DeviceList.getIdByModel(" DT70KV "));
    }

    @Test
    public void unknownNameIsNoInstrument() {
        assertEquals("UNKNOWN", DeviceList.getModelBySku("99"));
        assertEquals(DeviceList.ID_UNKNOWN, DeviceList.getDeviceByModel("Headset").getId());
        assertEquals(DeviceList.ID_UNKNOWN, DeviceList.getIdByModel("Headset"));
    }
}
