/*
 * Posts one NotificationMail as JSON to the server's notifications endpoint on a worker thread and
 * returns nothing. Like the color settings task, it first obtains a REST session from the base URL
 * and sends its id in a header. Errors are only logged, so the caller gets no sign of success or
 * failure.
 */
package de.gartevan.calvadrive.api.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.gartevan.calvadrive.api.model.NotificationMail;
import de.gartevan.calvadrive.api.model.SessionResponse;
import de.gartevan.calvadrive.utils.CalvaUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CalvaApiNotificationTask extends AsyncTask<NotificationMail, Void, Void> {

    private static final String TAG = "de.gartevan.calvadrive.api.task.CalvaApiNotificationTask";
    private transient Context context;
    private SessionResponse sessionResponse;
    private String url;

    public CalvaApiNotificationTask(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    @Override
    protected Void doInBackground(NotificationMail... params) {
        sessionResponse = CalvaUtils.getRestSession(url, context);
        // The field is overwritten with the full endpoint, so the base URL has to be used for the
        // session lookup before this line.
        url = url + "/rest/v2.0/notifications";

        try {
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            HttpHeaders headers = new HttpHeaders();
            if (sessionResponse != null) {
                headers.set("CALVASESSIONID", sessionResponse.getSessionID());
                headers.add("Accept", "application/json");
            }

            // Only the first argument is sent and any further NotificationMail arguments are
            // ignored; calling execute with no argument fails here with an
            // ArrayIndexOutOfBoundsException.
            HttpEntity<NotificationMail> requestEntity = new HttpEntity<>(params[0], headers);
            // postForLocation returns the Location header of the reply, which is discarded here.
            restTemplate.postForLocation(url, requestEntity);
        } catch (RestClientException rce) {
            Log.e(CalvaUtils.class.getName(), rce.getMessage(), rce);
        } catch (HttpMessageNotReadableException hmnre) {
            Log.e(CalvaUtils.class.getName(),
                    "object does not wrap the incoming json - Rest-Interface Json structure changed");
        }
        return null;
    }

}
