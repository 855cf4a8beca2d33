// Stand-in for Google Tag Manager (play-services-tagmanager, not served). The real one downloads the
// newest container and falls back to the default one bundled as a raw resource; nothing can be
// downloaded here, so the container is always the default one read from that resource.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TagManager {
    private static final String TAG = "TagManager";
    private static TagManager instance;

    private final Context context;
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        verbose = enable;
    }

    /**
     * Loads the container from the raw resource: success when it reads and parses as JSON,
     * failure (no container) otherwise.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        ContainerHolder holder;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject resource = new JSONObject(bytes.toString("UTF-8"));
            holder = new ContainerHolder(new Container(containerId, resource), Status.RESULT_SUCCESS);
        } catch (Exception e) {
            holder = new ContainerHolder(null, new Status(CommonStatusCodes.ERROR, e.toString()));
        }
        if (verbose) {
            Log.v(TAG, "container " + containerId + ": " + holder.getStatus());
        }
        return new LoadResult(holder);
    }

    /**
     * The load's result. It is ready before a callback can be set, so the time limit that the
     * caller gives never runs out; the callback runs on the main looper.
     */
    private static class LoadResult extends PendingResult<ContainerHolder> {
        private final ContainerHolder holder;
        private boolean canceled;

        LoadResult(ContainerHolder holder) {
            this.holder = holder;
        }

        @Override
        public ContainerHolder await() {
            return holder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return holder;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) {
                    callback.onResult(holder);
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
