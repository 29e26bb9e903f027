/*
 * Fetches the server's color settings as JSON on a worker thread and returns them as a
 * ColorSetting, or null when anything fails. A REST session is obtained first from the base URL,
 * then the request goes to the settings path carrying the session id header. Customizer waits on
 * this result with a timeout and persists whatever comes back.
 */
package de.gartevan.calvadrive.api.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.gartevan.calvadrive.api.model.ColorSetting;
import de.gartevan.calvadrive.api.model.SessionResponse;
import de.gartevan.calvadrive.utils.CalvaUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CalvaApiColorSettingsTask extends AsyncTask<Void, Void, ColorSetting> {

    private String url;
    private transient Context context;
    private SessionResponse sessionResponse;

    public CalvaApiColorSettingsTask(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    @Override
    protected ColorSetting doInBackground(final Void... params) {
        // The session lookup needs the base URL, so it must run before the field is extended with
        // the settings path on the next line.
        sessionResponse = CalvaUtils.getRestSession(url, context);
        url = url + "/rest/v19.4/settings/color";

        ResponseEntity<ColorSetting> response = null;
        ColorSetting body = null;

        try {
            RestTemplate restTemplate = new RestTemplate();
            // The added Jackson converter lets the JSON body be mapped onto ColorSetting.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            HttpHeaders headers = new HttpHeaders();
            // Without a session the request is still sent, but with neither the session header nor
            // the Accept header.
            if (sessionResponse != null) {
                headers.set("CALVASESSIONID", sessionResponse.getSessionID());
                headers.add("Accept", "application/json");
            }
            HttpEntity<?> requestEntity = new HttpEntity<>(headers);
            response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, ColorSetting.class);
        } catch (RestClientException rce) {
            Log.e(CalvaUtils.class.getName(), rce.getMessage(), rce);
        } catch (HttpMessageNotReadableException hmnre) {
            Log.e(CalvaUtils.class.getName(),
                    "object does not wrap the incoming json - Rest-Interface Json structure changed");
        }

        // The response stays null when either catch block ran, so every failure ends up as a null
        // result for the caller.
        if (response != null) {
            body = response.getBody();
        }

        return body;
    }

}
