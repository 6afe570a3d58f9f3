package com.obrezo.DHCompanion;

import android.app.Application;
import android.content.Context;

// The app's Application: the host creates it and calls onCreate.
public class Companion extends Application {
    private static Context appContext;

    // The store's last login error detail, for the app's screens.
    static String loginResult;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setLoginResult(String result) {
        loginResult = result;
    }
}
