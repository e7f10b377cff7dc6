/*
 * Collects a first name, surname and email and sends them to the server through the bound
 * JSONService, whose result comes back as a broadcast. onCreate reads the stored session cookie
 * and binds the service. The OK button starts the post only once the connection has set mBound,
 * and the post runs off the main thread. The broadcast receiver, registered between onResume and
 * onPause, hides the progress bar and then either confirms success in a dialog that closes the
 * screen or shows why the server refused.
 */
package com.rentelor.instantplaces.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rentelor.instantplaces.services.JSONService;
import com.rentelor.instantplaces.structure.RWObject;

import instant.Places.R;

/**
 * Creates the user's identity (name, surname and email) on the server. Opened from the dashboard
 * when the server refuses a user without one.
 */
public class CreateIdentity extends Activity implements View.OnClickListener {

    /**
     * Hidden until a post is under way, and hidden again on any broadcast from JSONService.
     */
    private ProgressBar progress = null;
    private Context mContext;
    private AlertDialog.Builder builder;
    /**
     * The session cookie stored at sign-in under cookieinternal, sent with the post.
     */
    private String cookie;
    /**
     * Set and cleared only by mConnection on the main thread; onClick uses mService only while
     * this is true.
     */
    private boolean mBound;
    private JSONService mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.createidentity);

        // The application context is used both to bind and to register the receiver, so unbinding
        // and unregistering must go through the same mContext.
        mContext = getApplicationContext();
        cookie = (String) new RWObject(mContext).readFromObject("cookieinternal");

        Intent intent = new Intent(mContext, JSONService.class);
        // Binding is asynchronous: mService is not set until mConnection.onServiceConnected runs,
        // so a click that comes before it does nothing.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Built with the activity rather than mContext because a dialog needs an activity window;
        // the same builder is reused for the success dialog.
        builder = new AlertDialog.Builder(this);

        View v = findViewById(R.id.createIdentityMainLayout);
        ((Button) v.findViewById(R.id.cilOkButton)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.cilCancelButton)).setOnClickListener(this);

        progress = (ProgressBar) findViewById(R.id.cilProgressBar);
        progress.setVisibility(View.GONE);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cilOkButton: {
                // The fields are read here on the main thread, since views may not be touched from
                // the background thread below; an empty field is sent as an empty string.
                final String name = ((EditText) findViewById(R.id.cilName)).getText().toString();
                final String surname = ((EditText) findViewById(R.id.cilSurname)).getText().toString();
                final String email = ((EditText) findViewById(R.id.cilEmail)).getText().toString();

                if (mBound) {
                    progress.setVisibility(View.VISIBLE);
                    JSONService.performOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            // The outcome is not returned here; JSONService answers with a
                            // broadcast that jsonBroadcastReceiver handles.
                            mService.postIdentity(name, surname, email, cookie);
                        }
                    });
                }
                break;
            }
            case R.id.cilCancelButton:
                finish();
                break;
        }
    }

    public void onResume() {
        super.onResume();
        // Registered only while the screen is visible, so a result that arrives while it is paused
        // is not delivered here and the progress bar stays as it was.
        mContext.registerReceiver(jsonBroadcastReceiver, new IntentFilter(JSONService.BROADCAST_ACTION));
    }

    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered once.
        mContext.unregisterReceiver(jsonBroadcastReceiver);
    }

    public void onDestroy() {
        super.onDestroy();
        // onCreate always binds, so the binding is undone whether or not it has connected.
        mContext.unbindService(mConnection);
    }

    /**
     * Every broadcast with JSONService.BROADCAST_ACTION lands here, whatever request sent it, so
     * REQUEST_TYPE decides what it means.
     */
    private BroadcastReceiver jsonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progress.setVisibility(View.GONE);
            String method = intent.getStringExtra(JSONService.REQUEST_TYPE);
            // On success the non-cancelable dialog can be left only through its OK button, which
            // finishes the activity.
            if ("postIdentity".equals(method)) {
                builder.setMessage(getString(R.string.successtitle))
                        .setTitle(R.string.createidentitytitle).setCancelable(false)
                        .setPositiveButton(getString(R.string.okbutton),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                builder.create().show();
            } else if ("denied".equals(method)) {
                // 1: the user already has an identity, 2: a field is missing, 3: any other refusal.
                switch (intent.getIntExtra("reason", 3)) {
                    case 1:
                        Toast.makeText(context, getString(R.string.alreadyhasidentity), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    // A field was missing, so the screen stays open for the user to fill it in.
                    case 2:
                        Toast.makeText(context, getString(R.string.nonull), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(context, getString(R.string.denied), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Any other request type is treated as a refusal.
                Toast.makeText(context, getString(R.string.denied), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Its callbacks run on the main thread, so mBound and mService need no locking against
     * onClick.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((JSONService.JSBinder) service).getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
}
