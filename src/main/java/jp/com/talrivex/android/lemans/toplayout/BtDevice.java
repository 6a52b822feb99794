/*
 * Plain holder pairing a Bluetooth device's name with its address.
 */
package jp.com.talrivex.android.lemans.toplayout;

public class BtDevice
{
    public String name    ;               // Bluetoothデバイス名
    public String address ;               // Bluetoothアドレス
};
