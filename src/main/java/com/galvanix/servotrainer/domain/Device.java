package com.galvanix.servotrainer.domain;

/**
 * A Bluetooth device found by a discovery.
 */
public class Device {

    /**
     * The name is the one the discovery reported and may be null. The connection uses only the MAC
     * address.
     */
    private String name;
    private String macAddress;

    // constructor
    public Device(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    // Getters
    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
