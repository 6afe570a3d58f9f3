package com.obrezo.DHCompanion;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import f.b0;
import f.d0;
import f.f0;
import f.v;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DroneApiClient {
    private static final String logTag = "a";

    // Declare a value for context, initially empty.
    private String contextToken = "";
    private b0 client;
    private Context context;
    private String storeUrl;

    // Create DroneApiClient
    public DroneApiClient(Context context) {
        this.client = new b0();
        this.context = context;
        this.storeUrl = System.getProperty("store.url", "https://store.example");
    }

    private void broadcastMessage(String intent, String message) {

        Intent i = new Intent(intent);
        i.setPackage("com.obrezo.DHCompanion");
        i.putExtra("message", message);
        Companion.getAppContext().sendBroadcast(i);
    }

    public Boolean registerDrone(String licenseType, String droneType, String macAddress, String serialNumber) {

        String url = storeUrl + "/store-api/companion/register-drone";

        // Form body with registration details.
        v.a form = new v.a();
        form.a("droneType", droneType);
        form.a("deviceId", macAddress);
        form.a("serialNumber", serialNumber);
        form.a("licenseType", licenseType);
        v requestBody = form.b();

        // Add some stuff to the request.
        d0.a builder = new d0.a();
        builder.h(url);
        builder.a("Content-Type", "application/json");
        builder.a("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.a("sw-context-token", contextToken);
        builder.f(requestBody);
        d0 request = builder.b();

        Boolean result = false;

        // The registration succeeds when the response is a success and parses as JSON.
        try (f0 response = client.u(request).r()) {
            String s;
            if (!response.J())
                throw new IOException("Unexpected code " + response);
            s = response.r().D();
            JSONObject j = new JSONObject(s);
            result = true;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    // Function to handle login
    public boolean login(String username, String password) {
        boolean result = false;
        final String url = storeUrl + "/store-api/account/login";
        v.a form = new v.a();
        form.a("username", username);
        form.a("password", password);
        v requestBody = form.b();
        d0.a builder = new d0.a();
        builder.h(url);
        builder.a("Content-Type", "application/json");
        builder.a("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.f(requestBody);
        d0 request = builder.b();

        try (f0 response = client.u(request).r()) {
            if (!response.J()) {
                String s = response.r().D();
                Log.d(logTag, s);
                JSONObject jObject = new JSONObject(s);
                JSONArray errors = jObject.getJSONArray("errors");
                JSONObject error = errors.getJSONObject(0);
                String erroDetail = error.getString("detail");
                Companion.setLoginResult(erroDetail);

                throw new IOException("Unexpected code " + response);

            }
            String s = response.r().D();
            JSONObject j = new JSONObject(s);

            // Now get the contextToken
            contextToken = j.getString("contextToken");
            if (!contextToken.equals("")) {
                PreferenceStore.saveString(this.context, "__USERNAME__", username);
                PreferenceStore.saveString(this.context, "__PASSWORD__", password);
                broadcastMessage("login", "true");
                result = true;
            } else {
                broadcastMessage("login", "false");

            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    public ConnectionState checkLicense(String droneType, String macAddress, String serial) {
        String responseData = "";
        String url = storeUrl + "/store-api/companion/check-license";

        v.a formBuilder = new v.a();
        formBuilder.a("droneType", droneType);
        formBuilder.a("deviceId", macAddress);
        formBuilder.a("serialNumber", serial);
        v requestBody = formBuilder.b();

        d0.a builder = new d0.a();
        builder.h(url);
        builder.a("Content-Type", "application/json");
        builder.a("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.a("sw-context-token", contextToken);
        builder.f(requestBody);


        d0 request = builder.b();

        ConnectionState cs = new ConnectionState();

        try (f0 response = client.u(request).r()) {
            if (!response.J())
                throw new IOException("Unexpected code " + response);

            String s = response.r().D();
            JSONObject j = new JSONObject(s);
            responseData = j.getString("license");
            switch (responseData) {
                case "registered_license":
                    cs.paired = true;
                    responseData = j.getString("license");
                    cs.registrationNumber = j.getString("password");
                    break;
                case "no_license":
                    break;
                case "new_license":
                    cs.connected = true;
                    JSONArray a = j.getJSONArray("licenseTypes");

                    for (int i = 0; i < a.length(); i++) {
                        cs.history[i] = a.getString(i);
                    }
                    break;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return cs;
    }

    public String getFpvRegion(String serial) {

        String response;
        String region = "";
        String url = storeUrl + "/store-api/companion/get-fpv-region";

        v.a formBuilder = new v.a();
        formBuilder.a("serialNumber", serial);
        v requestBody = formBuilder.b();

        d0.a builder = new d0.a();
        builder.h(url);
        builder.a("Content-Type", "application/json");
        builder.a("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.a("sw-context-token", contextToken);
        builder.f(requestBody);


        d0 request = builder.b();

        try (f0 r = client.u(request).r()) {
            if (!r.J())
                throw new IOException("Unexpected code " + r);

            response = r.r().D();
            JSONObject j = new JSONObject(response);
            region = j.getString("fpvRegion");

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return region;
    }

    public boolean setFpvRegion(String serial, String fpvRegion) {

        String response;
        String region = "";
        String url = storeUrl + "/store-api/companion/set-fpv-region";

        v.a formBuilder = new v.a();
        formBuilder.a("serialNumber", serial);
        formBuilder.a("fpvRegion", fpvRegion);
        v requestBody = formBuilder.b();

        d0.a builder = new d0.a();
        builder.h(url);
        builder.a("Content-Type", "application/json");
        builder.a("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.a("sw-context-token", contextToken);
        builder.f(requestBody);


        d0 request = builder.b();

        try (f0 r = client.u(request).r()) {
            if (!r.J())
                throw new IOException("Unexpected code " + r);

            response = r.r().D();
            JSONObject j = new JSONObject(response);
            region = j.getString("fpvRegion");

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return region.equals(fpvRegion);
    }

    public String fetchCommand() {
        // try to fetch command from server
        final String url = storeUrl + "/get/app/command/";
        d0.a builder = new d0.a();
        builder.h(url + contextToken);
        d0 request = builder.b();

        try (f0 response = client.u(request).r()) {
            if (!response.J())
                throw new IOException("Unexpected code " + response);

            return response.r().D();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // returns array in string[] order = status, version, url
    public String[] checkAppVersion(String version) {
        String response;
        String url = storeUrl + "/check/app/version/" + version;

        // Assemble the request
        d0.a builder = new d0.a();
        builder.h(url);
        d0 request = builder.b();

        // Get the variable ready to return the status.
        String responseData[] = new String[3];

        // Check the status and get the response from server.
        try (f0 r = client.u(request).r()) {
            response = r.r().D();
            if (!r.J()) {
                throw new IOException("Unexpected code " + r);
            }
            //get a JSON object for the raw JSON string
            JSONObject responseJson = new JSONObject(response);

            responseData[0] = responseJson.getString("state");
            responseData[1] = responseJson.getString("version");
            responseData[2] = responseJson.getString("url");

            if (responseData[0].equals("uptodate"))
                return responseData;
            if (responseData[0].equals("older"))
                return responseData;
            if (responseData[0].equals("newer"))
                return responseData;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return responseData;
    }
}
