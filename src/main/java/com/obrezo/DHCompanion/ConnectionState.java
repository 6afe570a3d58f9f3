package com.obrezo.DHCompanion;

// What checkLicense learns of a drone from the store.
public class ConnectionState {
    public boolean paired;
    public boolean connected;
    public String registrationNumber;
    public String[] licenseTypes = new String[8];
}
