/*
 * Sends JSON POST requests to endpoints built from DaldeTia.DOMAIN and turns the JSON replies into
 * strings for the plugin. validate checks a key and version against "plugin/connect", queryMessage
 * forwards a player's chat line to "plugin" using the key stored by setAPIKey, and
 * initiateDashboard asks "dashboard/create" for a link. Each method writes its body as UTF-8 and
 * reads the response only on HTTP 200. validate and queryMessage update the shared DaldeTia
 * instance's IS_PREMIUM flag, and queryMessage also updates BOT_NAME. queryMessage and
 * initiateDashboard return "" until setAPIKey has stored a non-empty key.
 */
package ai.daldetia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.json.JSONException;
import org.json.JSONObject;

class APIRequests {
    /**
     * Shared plugin object; server replies write the premium status and bot name into its fields.
     */
    private DaldeTia daldeTia;

    public APIRequests(DaldeTia daldeTia) {
        this.daldeTia = daldeTia;
    }

    private boolean running = false;
    /**
     * Starts empty, so queryMessage and initiateDashboard return "" without any network call until
     * setAPIKey stores a key.
     */
    private String apiKey = "";

    protected void enable() {
        this.running = true;
    }

    protected void disable() {
        this.running = false;
    }

    protected void setAPIKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Returns a two-element array where index 0 holds the key the server echoed and index 1 the
     * bot name. On a non-200 status both entries stay null. On a 200 reply with an empty field,
     * the body is logged and the same array is still returned.
     */
    protected String[] validate(String apiKey, String version) throws IOException, JSONException {
        String url = DaldeTia.DOMAIN + "plugin/connect";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("api_key", apiKey);
        jsonObject.put("version", version);
        String requestData = jsonObject.toString();

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);

        OutputStream outputStream = con.getOutputStream();
        outputStream.write(requestData.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();

        // getResponseCode completes the request and blocks until the status line arrives.
        int responseCode = con.getResponseCode();
        String[] reply = new String[2];
        String response = "";
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            String inputLine;
            StringBuilder responseBuilder = new StringBuilder();
            // readLine drops line breaks, so a multi-line JSON body is joined into one line; JSON
            // ignores that whitespace, so parsing is unaffected.
            while ((inputLine = in.readLine()) != null) {
                responseBuilder.append(inputLine);

            }
            in.close();
            response = responseBuilder.toString();
            JSONObject jsonResponseObject = new JSONObject(response);
            Object reply_api_key;
            // The server may send api_key as either a string or a boolean. In the boolean case,
            // false becomes the text "false" in reply[0], which is non-empty and passes the check
            // below.
            try {
                reply_api_key = jsonResponseObject.getString("api_key");
            } catch (JSONException e) {
                // Handle the case where "api_key" is not a string
                reply_api_key = jsonResponseObject.getBoolean("api_key");
            }
            String reply_bot_name = jsonResponseObject.getString("bot_name");
            // is_premium is read as text, and Boolean.parseBoolean yields true only for "true" in
            // any letter case.
            String reply_is_premium = jsonResponseObject.getString("is_premium");

            reply[0] = reply_api_key.toString();
            reply[1] = reply_bot_name;

            // Premium is only ever switched on here, never off, so a false reply leaves an earlier
            // true in place.
            if (Boolean.parseBoolean(reply_is_premium)) {
                daldeTia.IS_PREMIUM = true;
            }

            // The normal return needs both fields non-empty. Otherwise the raw body is logged and
            // the same array is returned after disconnecting.
            if (!reply[0].equalsIgnoreCase("") && !reply[1].equalsIgnoreCase("")) {
                return reply;
            }
            Bukkit.getLogger().info("[DaldeTia] API key or bot_name not found in response: " + response);
        } else {
            Bukkit.getLogger().info("[DaldeTia] HTTP error code: " + responseCode);
        }

        con.disconnect();

        return reply;
    }

    /**
     * Returns the bot's reply text. It returns "" when no key is set, when the status is not 200,
     * or when the "reply" field cannot be read. noCasual is sent as a JSON boolean.
     */
    protected String queryMessage(String playerName, String chatMessage, String version, boolean noCasual)
            throws IOException, JSONException {
        if (apiKey.equalsIgnoreCase("")) {
            return "";
        }
        String url = DaldeTia.DOMAIN + "plugin";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("player_name", playerName);
        jsonObject.put("chat_message", chatMessage);
        jsonObject.put("api_key", apiKey);
        jsonObject.put("version", version);
        jsonObject.put("no_casual", noCasual);
        String requestData = jsonObject.toString();

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);

        OutputStream outputStream = con.getOutputStream();
        outputStream.write(requestData.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();
        String reply = "";
        int responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            String inputLine;
            StringBuilder responseBuilder = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                responseBuilder.append(inputLine);
            }
            in.close();
            String response = responseBuilder.toString();

            // Any parse failure is printed and swallowed. reply keeps whatever was assigned before
            // the failure, so a missing bot_name still returns the reply text but leaves BOT_NAME
            // and IS_PREMIUM unchanged.
            try {
                JSONObject jsonResponseObject = new JSONObject(response);
                reply = jsonResponseObject.getString("reply");
                String bot_name = jsonResponseObject.getString("bot_name");
                String reply_is_premium = jsonResponseObject.getString("is_premium");

                daldeTia.BOT_NAME = bot_name;
                // Unlike validate, this switches premium both on and off on every successful
                // reply.
                daldeTia.IS_PREMIUM = Boolean.parseBoolean(reply_is_premium);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return reply;
        } else {
            // handle error
            // A 402 status clears premium; a 429 only logs. Every non-200 status returns "".
            if (responseCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                Bukkit.getLogger().info("[DaldeTia] Premium subscription was not renewed, disabled premium features.");
                daldeTia.IS_PREMIUM = false;
            } else if (responseCode == 429) {
                Bukkit.getLogger().info("[DaldeTia] Chatbot daily reply limit has been reached. Please upgrade your plan through the dashboard to increase the limit for your players.");
            }
        }

        con.disconnect();

        return reply;
    }

    /**
     * Returns a dashboard link from the "link" field. It returns "" when no key is set, when the
     * status is not 200, or when the link is empty. A missing "link" field or a body that is not
     * JSON throws JSONException to the caller.
     */
    protected String initiateDashboard() throws IOException, JSONException {
        if (apiKey.equalsIgnoreCase("")) {
            return "";
        }

        String url = DaldeTia.DOMAIN + "dashboard/create";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("api_key", apiKey);
        String requestData = jsonObject.toString();

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);

        // Send the request with JSON payload
        OutputStream outputStream = con.getOutputStream();
        outputStream.write(requestData.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();

        // Response handling
        int responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) { //success
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            String inputLine;
            StringBuilder responseBuilder = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                responseBuilder.append(inputLine);
            }
            in.close();
            String response = responseBuilder.toString();

            // Parse the response and extract the "link" value
            JSONObject jsonResponseObject = new JSONObject(response);
            String reply = jsonResponseObject.getString("link");

            // An empty link falls through: the whole body is logged for inspection, and the method
            // ends by returning "".
            if(!reply.equalsIgnoreCase("")) {
                return reply;
            }
            Bukkit.getLogger().info("[DaldeTia] Error. Link not found in response: " + response);
        } else {
            // Handle error
            Bukkit.getLogger().info("[DaldeTia] HTTP error code: " + responseCode);
        }

        con.disconnect();

        return "";
    }
}
