/*
 * Receives the background geolocation library's headless events through an EventBus subscriber on
 * the main thread and turns each event kind into a JSON string. It wraps that string in a JSON
 * envelope with level "info" and the event name, then posts it to the log endpoint. A payload that
 * fails to send is appended as one line to an app-private file. On the next send, any stored lines
 * are posted together with the new payload, and the file is deleted after a success. The field
 * lastActivityChangeEvent carries state between calls so that repeated activity types are dropped.
 */
package com.dorbefen.cordova.bggeo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.gson.Gson;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocationHeadlessTask {
    /**
     * Names the private file shared by saveData, getData and deleteData; each failed payload is
     * kept on its own line.
     */
    String FILENAME = "send_fail";

    /**
     * Declared as Object, so the instanceof test below also covers the first call, when it is
     * still null.
     */
    Object lastActivityChangeEvent;

    /**
     * The if chain picks one payload per event name. Location events and successful HTTP events
     * return early and send nothing, and an unmatched name becomes {"unknown": name}. Example: a
     * motion change with isMoving true yields {"isMoving":true}.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onHeadlessTask(HeadlessEvent headlessEvent) throws NoSuchFieldException, IllegalAccessException, IOException, JSONException {
        String eventName = headlessEvent.getName();
        String jsonRequest;

        TSLog.logger.debug("\ud83d\udc80  event: " + headlessEvent.getName());
        TSLog.logger.debug("- event: " + headlessEvent.getEvent());

        TSConfig config = TSConfig.getInstance(headlessEvent.getContext());
        System.out.println(config.toJson());

        if (eventName.equals(BackgroundGeolocation.EVENT_LOCATION)) {

            System.out.println(headlessEvent.getLocationEvent().getJson());

            return;

        } else if (eventName.equals(BackgroundGeolocation.EVENT_TERMINATE)) {

            jsonRequest = headlessEvent.getTerminateEvent().toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_SECURITY_EXCEPTION)) {

            JSONObject json = new JSONObject().put("securityException", headlessEvent.getEvent());
            jsonRequest = json.toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_PLAY_SERVICES_CONNECT_ERROR)) {

            JSONObject json = new JSONObject().put("playServicesConnectError", headlessEvent.getEvent());
            jsonRequest = json.toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_BOOT)) {

            JSONObject json = new JSONObject().put("boot", headlessEvent.getBootEvent());
            jsonRequest = json.toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_MOTIONCHANGE)) {

            JSONObject json = new JSONObject().put("isMoving", headlessEvent.getMotionChangeEvent().getIsMoving());
            jsonRequest = json.toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_HTTP)) {

            // Skip success httpevents.
            if (headlessEvent.getHttpEvent().isSuccess()) return;

            // Only failed HTTP events reach here, so their own JSON is forwarded as the payload.
            jsonRequest = headlessEvent.getHttpEvent().toJson().toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_PROVIDERCHANGE)) {

            jsonRequest = headlessEvent.getProviderChangeEvent().toJson().toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_ACTIVITYCHANGE)) {

            ActivityChangeEvent event = headlessEvent.getActivityChangeEvent();

            // Consecutive events with the same activity type are dropped. Two walking events in a
            // row send only the first, while walking then still sends both.
            if (this.lastActivityChangeEvent instanceof ActivityChangeEvent) {
                ActivityChangeEvent anterior = (ActivityChangeEvent) this.lastActivityChangeEvent;
                if (anterior.getDetectedActivity().getActivityType() == event.getDetectedActivity().getActivityType()) {
                    System.out.println("Atividade de agora \u00e9 igual a atividade anterior");
                    return;
                }
            }
            // Stored before the send, so a repeat of this type is still suppressed even if the
            // post below fails.
            this.lastActivityChangeEvent = event;
            System.out.println("Atividade de agora \u00e9 diferente a atividade anterior");

            jsonRequest = headlessEvent.getActivityChangeEvent().toJson().toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_HEARTBEAT)) {

            JSONObject json = new JSONObject().put("plugin", "online");
            jsonRequest = json.toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_ENABLEDCHANGE)) {

            JSONObject json = new JSONObject().put("enabledchange", headlessEvent.getEnabledChangeEvent());
            jsonRequest = json.toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_CONNECTIVITYCHANGE)) {

            jsonRequest = headlessEvent.getConnectivityChangeEvent().toJson().toString();

        } else if (eventName.equals(BackgroundGeolocation.EVENT_POWERSAVECHANGE)) {

            JSONObject json = new JSONObject().put("isPowerSaveMode", headlessEvent.getPowerSaveChangeEvent().isPowerSaveMode());
            jsonRequest = json.toString();

        } else {

            JSONObject json = new JSONObject().put("unknown", headlessEvent.getName());
            jsonRequest = json.toString();

        }

        System.out.println(jsonRequest);

        System.out.println(new Gson().toJson(jsonRequest));
        // The payload is passed in as a string, so Gson serializes it as a string field inside the
        // envelope it builds on the next line.
        JSON json = new JSON(2, "info", headlessEvent.getName(), jsonRequest, headlessEvent.getContext());

        sendData(new Gson().toJson(json), headlessEvent.getContext());
    }

    /**
     * If stored payloads exist, the new one is added to them and the list's toString is posted
     * instead of the bare payload. Example: stored a and b plus new c gives the body "[a, b, c]".
     */
    void sendData(String jsonNew, Context context) throws IOException {
        boolean hasItens = false;
        String json = jsonNew;

        System.out.println("[LOG:INFO] Tentando enviar dados ao servidor: " + jsonNew);
        List<String> data = getData(context);

        // getData returns null for a missing or unreadable file and an empty list for an empty
        // one; both cases post the new payload alone.
        if (data != null && data.size() > 0) {
            System.out.println("[LOG:INFO] H\ufffd dados em background: " + data);
            hasItens = true;
            data.add(jsonNew);
            json = data.toString();
        }

        System.out.println("[LOG:INFO] Enviando JSON ao servidor: " + json);

        // Copied into a final local so the callback can read it; it decides whether the stored
        // file is cleared after a success.
        final boolean finalHasItens = hasItens;

        // A network failure and a non-success status both store only jsonNew, not the combined
        // batch, through saveData.
        new Http().post(Preferences.SERVER_URL + Preferences.ENDPOINT_LOG, json, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                System.out.println("[LOG:ERROR] Falha ao realizar requisi\ufffd\ufffdo: " + e);
                try {
                    saveData(jsonNew, context);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    final String myResponse = response.body().string();

                    System.out.println("[LOG:SUCCESS]Sucesso ao realizar requisi\ufffd\ufffdo: " + myResponse);

                    // The file is deleted only when its lines were part of this request, so
                    // payloads sent in this body are not kept for another send.
                    if (finalHasItens) deleteData(context);

                } else {
                    System.out.println("[LOG:ERROR]Response retornou mensagem de falha: " + response.message());
                    // Closes the response on the failure path; the success path instead reads the
                    // whole body with string().
                    response.close();
                    saveData(jsonNew, context);
                }
            }
        });
    }

    /**
     * The file is opened in append mode, and a line separator is written only when it already has
     * lines. This keeps one payload per line with no leading blank line: an empty file becomes
     * "a", and a second save gives "a", newline, "b".
     */
    void saveData(String data, Context context) throws IOException {
        FileOutputStream outputStream = context.openFileOutput(FILENAME, Context.MODE_APPEND);
        List<String> dados = getData(context);

        System.out.println("[LOG:INFO] Background Data List: " + dados);

        if (dados != null && dados.size() > 0) {
            outputStream.write(System.getProperty("line.separator").getBytes());
        }
        outputStream.write(data.getBytes());
        outputStream.close();
    }

    /**
     * Returns each line of the file as one entry. A missing file surfaces as FileNotFoundException
     * from openFileInput, and that or any other error yields null instead of a list.
     */
    List<String> getData(Context context) {
        List<String> ret = new ArrayList<>();

        try {
            System.out.println("[LOG:INFO] Obtendo arquivo: " + context.getFileStreamPath(FILENAME));
            if (context.getFileStreamPath(FILENAME) != null) {
                InputStream inputStream = context.openFileInput(FILENAME);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        ret.add(receiveString);
                    }

                    inputStream.close();
                }
            } else {
                ret = null;
            }
        } catch (FileNotFoundException e) {
            Log.e("File read activity", "Arquivo n\ufffdo encontrado: " + e.toString());
            ret = null;
        } catch (IOException e) {
            Log.e("File read activity", "N\ufffdo foi possivel ler o arquivo: " + e.toString());
            ret = null;
        } catch (Exception e) {
            Log.e("File read activity", "Erro ocorrido ao abrir arquivo: " + e.toString());
            ret = null;
        }

        return ret;
    }

    /**
     * Removes the whole file, dropping every stored payload at once.
     */
    void deleteData(Context context) {
        context.deleteFile(FILENAME);
    }
}
