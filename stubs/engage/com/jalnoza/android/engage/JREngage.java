/*
 * Stand-in for the outside sign-in SDK's entry point. The sign-in service can't be had here, so
 * this signs in one stand-in user and then posts a token to the app's token URL, as the SDK does
 * after a real sign-in. It is not the SDK.
 */
package com.jalnoza.android.engage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnoza.android.engage.net.async.HttpResponseHeaders;
import com.jalnoza.android.engage.types.JRDictionary;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JREngage {
    public static final String STAND_IN_PROVIDER = "stand-in";
    public static final String STAND_IN_DISPLAY_NAME = "Stand-in User";

    private final String tokenUrl;
    private final JREngageDelegate delegate;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private JREngage(String tokenUrl, JREngageDelegate delegate) {
        this.tokenUrl = tokenUrl;
        this.delegate = delegate;
    }

    public static JREngage initInstance(Context context, String appId, String tokenUrl, JREngageDelegate delegate) {
        return new JREngage(tokenUrl, delegate);
    }

    /**
     * Signs the stand-in user in at once, then posts a fresh token to the token URL off the main
     * thread. Every callback runs on the main thread.
     */
    public void showAuthenticationDialog(Activity fromActivity) {
        JRDictionary profile = new JRDictionary();
        profile.put("displayName", STAND_IN_DISPLAY_NAME);
        JRDictionary authInfo = new JRDictionary();
        authInfo.put("stat", "ok");
        authInfo.put("profile", profile);
        delegate.jrAuthenticationDidSucceedForUser(authInfo, STAND_IN_PROVIDER);

        final String payload = "token=" + UUID.randomUUID();
        new Thread() {
            @Override
            public void run() {
                Runnable report;
                try {
                    HttpPost post = new HttpPost(tokenUrl);
                    StringEntity entity = new StringEntity(payload);
                    entity.setContentType("application/x-www-form-urlencoded");
                    post.setEntity(entity);
                    HttpResponse response = new DefaultHttpClient().execute(post);
                    EntityUtils.consume(response.getEntity());
                    final int status = response.getStatusLine().getStatusCode();
                    final HttpResponseHeaders headers = new HttpResponseHeaders(response.getAllHeaders());
                    report = status == 200 ? new Runnable() {
                        public void run() {
                            delegate.jrAuthenticationDidReachTokenUrl(tokenUrl, headers, payload, STAND_IN_PROVIDER);
                        }
                    } : failure("token URL answered " + status);
                } catch (IOException e) {
                    report = failure(String.valueOf(e));
                }
                mainHandler.post(report);
            }
        }.start();
    }

    private Runnable failure(final String message) {
        return new Runnable() {
            public void run() {
                delegate.jrAuthenticationCallToTokenUrlDidFail(tokenUrl, new JREngageError(message), STAND_IN_PROVIDER);
            }
        };
    }
}
