/*
 * Holds a device name in one public field, with no behavior.
 */
package com.eltavo.StkCamSDK;

// 设备信息类
public class DeviceInfo {

    public String sName;           // 设备名称
}
