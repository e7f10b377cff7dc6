/*
 * Lets the user submit a nickname to JSONService and shows the outcome. onCreate reads the stored
 * cookie and binds to the service through the application context. The connection callback records
 * the service and sets mBound. An OK click sends the nickname and cookie on a background thread.
 * The answer comes back as a broadcast, which is only received between onResume and onPause and
 * decides between a success dialog and denial toasts.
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
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rentelor.instantplaces.services.JSONService;
import com.rentelor.instantplaces.structure.RWObject;

import instant.Places.R;

public class ActivatePersona extends Activity implements View.OnClickListener {
    private static final String TAG = ActivatePersona.class.getName();

    /**
     * Set on each OK click and read by the background runnable when it runs, so a second click
     * before the first post starts can change the value that post sends.
     */
    private String nickname;
    private ProgressBar progress = null;
    private Context mContext;
    private RWObject rw;
    private AlertDialog.Builder builder;
    /**
     * Read once in onCreate from the "cookieinternal" entry and sent unchanged with every post.
     */
    private String cookie;
    /**
     * True only between onServiceConnected and onServiceDisconnected; mService is set in the same
     * callback that first sets it true.
     */
    private boolean mBound;
    private JSONService mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activatepersona);

        // Binding, unbinding, registering and unregistering all go through this one context, so
        // each pair matches.
        mContext = getApplicationContext();
        rw = new RWObject(mContext);
        cookie = (String) rw.readFromObject("cookieinternal");

        Intent intent = new Intent(mContext, JSONService.class);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Built on the activity rather than the application context because a dialog needs an
        // activity window; it is reused for the success dialog.
        builder = new AlertDialog.Builder(this);

        View v = findViewById(R.id.activatePersonaMainLayout);
        Button okButton = (Button) v.findViewById(R.id.aplOkButton);
        Button cancelButton = (Button) v.findViewById(R.id.aplCancelButton);

        progress = (ProgressBar) findViewById(R.id.aplProgressBar);

        // Hidden until a request is actually sent; the receiver hides it again on any reply.
        progress.setVisibility(View.GONE);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aplOkButton: {
                EditText etNickname = (EditText) findViewById(R.id.aplNickname);

                // Data filter
                final InputFilter[] FilterArray = new InputFilter[1];
                // The limit is installed again on every OK click, just before the text is read;
                // setting the text again runs it over what was typed before.
                FilterArray[0] = new InputFilter.LengthFilter(50); // Maximum 50 chars
                etNickname.setFilters(FilterArray);
                etNickname.setText(etNickname.getText());

                nickname = etNickname.getText().toString();

                // Before the service connects, a click only reads the nickname: nothing is posted
                // and no progress is shown.
                if(mBound) {
                    progress.setVisibility(View.VISIBLE);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mService.postPersona(nickname, cookie);
                        }
                    };
                    // postPersona runs off the main thread, and its result arrives later through
                    // jsonBroadcastReceiver, not as a return value.
                    JSONService.performOnBackgroundThread(runnable);
                }

                break;
            }
            case R.id.aplCancelButton:
                finish();
                break;
        }
    }

    public void onResume() {
        super.onResume();
        mContext.registerReceiver(jsonBroadcastReceiver, new IntentFilter(
                JSONService.BROADCAST_ACTION));
    }

    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered once.
        mContext.unregisterReceiver(jsonBroadcastReceiver);
    }

    public void onDestroy() {
        super.onDestroy();

        // Unbinding goes through the same application context used to bind, and happens even when
        // the connection has not arrived yet, since onCreate always binds.
        mContext.unbindService(mConnection);
    }

    /**
     * Every BROADCAST_ACTION intent received while the screen is resumed lands here, whether it
     * reports success or failure.
     */
    private BroadcastReceiver jsonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progress.setVisibility(View.GONE); // Hide animated progress bar
            // A "method" that is missing or not a string falls through to the final else.
            if ("postPersona".equals(intent.getStringExtra("method"))) {
                builder.setMessage(getString(R.string.activationsuccessful))
                        .setTitle(R.string.successtitle).setCancelable(false)
                        .setPositiveButton(getString(R.string.okbutton),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if ("denied".equals(intent.getStringExtra("method"))) {
                // A missing "reason" defaults to 3, the generic denied toast. Reasons other than 1
                // to 3 show nothing. Reason 1 also closes the screen, while reason 2 leaves it
                // open for another try.
                switch (intent.getIntExtra("reason", 3)) {
                    case 1:
                        Toast.makeText(context,
                                getString(R.string.alreadyhaspersona), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                        break;
                    case 2:
                        Toast.makeText(context, getString(R.string.nonull),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context, getString(R.string.denied), Toast.LENGTH_SHORT)
                                .show();
                }
            } else {
                Toast.makeText(context, getString(R.string.denied), Toast.LENGTH_SHORT).show();
            }
            // Runs after every branch, the success dialog included.
            Log.d(TAG, "persona activation denied");
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a JSONService.JSBinder or this cast throws a ClassCastException;
            // binder.getService() gives the service instance used for posting.
            JSONService.JSBinder binder = (JSONService.JSBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its old reference, but with mBound false the OK button stops posting.
            mBound = false;
        }
    };
}
