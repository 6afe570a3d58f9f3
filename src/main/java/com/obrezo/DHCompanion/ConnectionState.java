package com.obrezo.DHCompanion;

// What checkLicense learns of a drone from the store.
public class ConnectionState {
    public boolean paired;
    public boolean connected;
    public String registrationNumber;
    // The licence types that the store lists.
    public String[] history = new String[8];
}
