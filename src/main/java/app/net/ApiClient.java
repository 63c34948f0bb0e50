package app.net;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.w38s.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the app's requests to its server: form-encoded POSTs whose answers are JSON. The request
 * runs off the main thread and its outcome is delivered on the main thread, so callbacks may touch
 * views. Outcomes for an activity that is already destroyed are dropped.
 */
public class ApiClient {

    private static OkHttpClient httpClient;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        this.context = context;
    }

    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * Posts the params form-encoded to the URL. Callable from any thread. The raw answer goes to
     * {@link ApiCallback#onSuccess}; a network failure or an answer that is not JSON goes to
     * {@link ApiCallback#onError} with a message for the user.
     */
    public void post(String url, Map<String, String> params, ApiCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null) {
                    form.add(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
                }
            }
        }
        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .post(form.build())
                    .build();
        } catch (IllegalArgumentException e) {
            deliverError(callback, context.getString(R.string.error_network_core));
            return;
        }
        getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, context.getString(R.string.error_network_core));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    String text = body != null ? body.string() : "";
                    String trimmed = text.trim();
                    // The server answers its own errors as JSON with success false, whatever the
                    // status code, so any JSON answer goes to the caller.
                    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                        deliverSuccess(callback, text);
                    } else {
                        deliverError(callback, context.getString(R.string.error_server_core,
                                String.valueOf(response.code())));
                    }
                } catch (IOException e) {
                    deliverError(callback, context.getString(R.string.error_network_core));
                }
            }
        });
    }

    private boolean isAlive() {
        if (context instanceof Activity) {
            return !((Activity) context).isDestroyed();
        }
        return true;
    }

    private void deliverSuccess(ApiCallback callback, String response) {
        mainHandler.post(() -> {
            if (isAlive()) {
                callback.onSuccess(response);
            }
        });
    }

    private void deliverError(ApiCallback callback, String message) {
        mainHandler.post(() -> {
            if (isAlive()) {
                callback.onError(message);
            }
        });
    }

    /**
     * Outcome of a request, delivered on the main thread.
     */
    public interface ApiCallback {
        /** The raw answer body (JSON text). */
        void onSuccess(String response);

        /** A message for the user saying why the request failed. */
        void onError(String message);
    }
}
