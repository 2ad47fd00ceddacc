package com.sec.xincipher.simkey.sdf;

/**
 * Software stand-in for the SDF cipher card driver's data type: the device information
 * (GM/T 0018 DEVICEINFO) that SDF_GetDeviceInfo fills.
 */
public class DeviceInfo {
    public byte[] IssuerName;
    public byte[] DeviceName;
    public byte[] DeviceSerial;
    public long DeviceVersion;
    public long StandardVersion;
}
