/*
 * Talks to a store server for a drone companion app: it logs in, registers drones, checks
 * licenses, reads and sets FPV regions, fetches commands and checks the app version. Each method
 * builds a form-encoded POST, or a GET for the last two, runs it with OkHttp's blocking execute()
 * on the calling thread and parses the JSON reply with org.json. Errors are printed and turned
 * into a default return value. Only login assigns contextToken, which the other calls send as a
 * header or URL suffix, so calls made before a successful login send the initial empty token.
 */
package com.obrezo.DHCompanion;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DroneApiClient {
    /**
     * Used only by login, to log the body of a failed login reply.
     */
    private static final String logTag = "a";

    // Declare a value for context, initially empty.
    private String contextToken = "";
    /**
     * One client instance reused for every request this object makes.
     */
    private OkHttpClient client;
    /**
     * Used only by login, to store the credentials through PreferenceStore.
     */
    private Context context;
    private String storeUrl;

    // Create DroneApiClient
    public DroneApiClient(Context context) {
        this.client = new OkHttpClient();
        this.context = context;
        // Base URL from the system property store.url, with a fixed default; every endpoint path
        // is appended to it.
        this.storeUrl = System.getProperty("store.url", "https://store.example");
    }

    /**
     * Sends a broadcast whose action is the given string, limited to this app's package by
     * setPackage, with the text in the "message" extra; it uses Companion's application context
     * rather than the stored field.
     */
    private void broadcastMessage(String intent, String message) {

        Intent i = new Intent(intent);
        i.setPackage("com.obrezo.DHCompanion");
        i.putExtra("message", message);
        Companion.getAppContext().sendBroadcast(i);
    }

    /**
     * Returns true only when the reply is a 2xx whose body parses as a JSON object; no field of
     * that object is read, and any IOException or JSONException gives false.
     */
    public Boolean registerDrone(String licenseType, String droneType, String macAddress, String serialNumber) {

        String url = storeUrl + "/store-api/companion/register-drone";

        // Form body with registration details.
        FormBody.Builder form = new FormBody.Builder();
        form.add("droneType", droneType);
        form.add("deviceId", macAddress);
        form.add("serialNumber", serialNumber);
        form.add("licenseType", licenseType);
        FormBody requestBody = form.build();

        // Add some stuff to the request.
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.addHeader("sw-context-token", contextToken);
        builder.post(requestBody);
        Request request = builder.build();

        Boolean result = false;

        // The registration succeeds when the response is a success and parses as JSON.
        try (Response response = client.newCall(request).execute()) {
            String s;
            // Turning a non-2xx status into an IOException routes it to the catch below, so the
            // method returns false.
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);
            s = response.body().string();
            // Parsing is the only content check: a body that is not a JSON object throws
            // JSONException before result becomes true.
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
        FormBody.Builder form = new FormBody.Builder();
        form.add("username", username);
        form.add("password", password);
        FormBody requestBody = form.build();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.post(requestBody);
        Request request = builder.build();

        try (Response response = client.newCall(request).execute()) {
            // On a failed status, the detail of the first entry in the "errors" array goes to
            // Companion.setLoginResult before the throw; if the body lacks that array, a
            // JSONException is thrown first and setLoginResult is not called. No broadcast is sent
            // on this path.
            if (!response.isSuccessful()) {
                String s = response.body().string();
                Log.d(logTag, s);
                JSONObject jObject = new JSONObject(s);
                JSONArray errors = jObject.getJSONArray("errors");
                JSONObject error = errors.getJSONObject(0);
                String errorDetail = error.getString("detail");
                Companion.setLoginResult(errorDetail);

                throw new IOException("Unexpected code " + response);

            }
            String s = response.body().string();
            JSONObject j = new JSONObject(s);

            // Now get the contextToken
            contextToken = j.getString("contextToken");
            // A non-empty token saves the username and password and broadcasts "login" with
            // "true"; an empty token broadcasts "false" and returns false.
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


    /**
     * Returns a fresh ConnectionState whose fields are set only by the license value in the reply;
     * on any failure it keeps its defaults.
     */
    public ConnectionState checkLicense(String droneType, String macAddress, String serial) {
        String responseData = "";
        String url = storeUrl + "/store-api/companion/check-license";

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("droneType", droneType);
        formBuilder.add("deviceId", macAddress);
        formBuilder.add("serialNumber", serial);
        FormBody requestBody = formBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.addHeader("sw-context-token", contextToken);
        builder.post(requestBody);


        Request request = builder.build();

        ConnectionState cs = new ConnectionState();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);

            String s = response.body().string();
            JSONObject j = new JSONObject(s);
            responseData = j.getString("license");
            // "registered_license" sets paired and takes registrationNumber from the "password"
            // key, "new_license" sets connected and copies licenseTypes, and "no_license" or any
            // other value changes nothing. If a later key is missing, the earlier fields stay set;
            // for example, paired is true but registrationNumber is untouched.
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

                    // Writes by index, so cs.licenseTypes must be at least a.length() long; an
                    // ArrayIndexOutOfBoundsException is not caught here and propagates to the
                    // caller.
                    for (int i = 0; i < a.length(); i++) {
                        cs.licenseTypes[i] = a.getString(i);
                    }
                    break;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return cs;
    }

    /**
     * Returns the server's fpvRegion for the serial, or "" on a failed status, network error or
     * missing key.
     */
    public String getFpvRegion(String serial) {

        String response;
        String region = "";
        String url = storeUrl + "/store-api/companion/get-fpv-region";

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("serialNumber", serial);
        FormBody requestBody = formBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.addHeader("sw-context-token", contextToken);
        builder.post(requestBody);


        Request request = builder.build();

        try (Response r = client.newCall(request).execute()) {
            if (!r.isSuccessful())
                throw new IOException("Unexpected code " + r);

            response = r.body().string();
            JSONObject j = new JSONObject(response);
            region = j.getString("fpvRegion");

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return region;
    }

    /**
     * Succeeds when the server echoes back the region it was sent; for example, sending "EU" and
     * getting fpvRegion "EU" returns true.
     */
    public boolean setFpvRegion(String serial, String fpvRegion) {

        String response;
        String region = "";
        String url = storeUrl + "/store-api/companion/set-fpv-region";

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("serialNumber", serial);
        formBuilder.add("fpvRegion", fpvRegion);
        FormBody requestBody = formBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("sw-access-key", "SW_ACCESS_KEY_PLACEHOLDER");
        builder.addHeader("sw-context-token", contextToken);
        builder.post(requestBody);


        Request request = builder.build();

        try (Response r = client.newCall(request).execute()) {
            if (!r.isSuccessful())
                throw new IOException("Unexpected code " + r);

            response = r.body().string();
            JSONObject j = new JSONObject(response);
            region = j.getString("fpvRegion");

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // On failure region stays "", so an empty fpvRegion argument makes a failed call return
        // true as well.
        return region.equals(fpvRegion);
    }

    /**
     * GETs a path ending in the raw contextToken and returns the body as is, or "" on a failed
     * status or network error; before login the URL ends at the trailing slash.
     */
    public String fetchCommand() {
        // try to fetch command from server
        final String url = storeUrl + "/get/app/command/";
        Request.Builder builder = new Request.Builder();
        builder.url(url + contextToken);
        Request request = builder.build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);

            return response.body().string();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // returns array in string[] order = status, version, url
    public String[] checkAppVersion(String version) {
        String response;
        // The version string is appended unencoded as the final path segment.
        String url = storeUrl + "/check/app/version/" + version;

        // Assemble the request
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        // Get the variable ready to return the status.
        String responseData[] = new String[3];

        // Check the status and get the response from server.
        try (Response r = client.newCall(request).execute()) {
            // The body is read before the status check, so a failed reply's body is consumed but
            // then discarded by the throw.
            response = r.body().string();
            if (!r.isSuccessful()) {
                throw new IOException("Unexpected code " + r);
            }
            //get a JSON object for the raw JSON string
            JSONObject responseJson = new JSONObject(response);

            responseData[0] = responseJson.getString("state");
            responseData[1] = responseJson.getString("version");
            responseData[2] = responseJson.getString("url");

            // Each branch returns the same array as the fall-through below, so any state value,
            // known or not, is returned unchanged.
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
