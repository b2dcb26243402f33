/*
 * Shows a splash screen with a white progress bar while it checks the stored login, then sends the
 * user on. onCreate starts a ValidateLogin task that reads the first stored user from the local
 * database. With no user or no API key it opens LoginActivity; otherwise it asks the server to
 * validate the key through Retrofit. An accepted key makes the server's user, with its server time
 * offset, the logged-in user and starts a full OakService sync, whose done or error callback on
 * this activity opens EventOverviewActivity. A rejected key leads to login, and a failed request
 * keeps the local user and shows a dialog that leads to the event overview.
 */
package com.pribetec.scanner2018.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.pribetec.scanner2018.Entities.OakUser;
import com.pribetec.scanner2018.Interfaces.IOakDataSync;
import com.pribetec.scanner2018.OakApi.Interface.ApiUserWebInterface;
import com.pribetec.scanner2018.OakApi.NetworkResponse.ValidateKeyResponse;
import com.pribetec.scanner2018.OakApi.OakApiClient;
import com.pribetec.scanner2018.OakService;
import com.pribetec.scanner2018.R;
import com.pribetec.scanner2018.TicketScannerApplication;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity implements IOakDataSync {

    private ProgressBar progressBar;
    private TicketScannerApplication tsa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.splashProgressBar);
        // mutate() gives this bar its own drawable state, so the white colour filter does not also
        // tint other views that share the same drawable resource.
        Drawable drawable = progressBar.getProgressDrawable().mutate();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(drawable);

        tsa = (TicketScannerApplication) getApplication();

        // The activity is passed as the IOakDataSync listener that the later sync reports back to.
        new ValidateLogin(SplashActivity.this).execute(0);
    }

    /**
     * Progress is published from both the task and the Retrofit callbacks, so the update is posted
     * to the UI thread. The animated setProgress overload exists only from API 24 (N).
     */
    private void setProgressPercentage(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(progress, true);
                } else {
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onDataSyncDone() {
        Intent i = new Intent(tsa, EventOverviewActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onError(Error error) {
        onDataSyncDone();
    }

    /**
     * The Object argument is unused, and published integers go straight to the progress bar. The
     * returned user is ignored because onPostExecute is empty.
     */
    private class ValidateLogin extends AsyncTask<Object, Integer, OakUser> {
        IOakDataSync parent;

        public ValidateLogin(IOakDataSync iOakDataSync) {
            parent = iOakDataSync;
        }


        @Override
        protected OakUser doInBackground(Object... objects) {
            publishProgress(5);

            // This database read runs on the task's background thread.
            OakUser user = tsa.getDatabase().getUserDao().getFirst();

            publishProgress(10);
            if (user != null && user.getApiKey() != null) {
                ApiUserWebInterface userService = OakApiClient.getClient().create(ApiUserWebInterface.class);
                final long localTime = new Date().getTime();
                // enqueue returns at once, so doInBackground returns before any response arrives
                // and the callbacks run later.
                userService.validateKey(user.getApiKey()).enqueue(new Callback<ValidateKeyResponse>() {
                    @Override
                    public void onResponse(Call<ValidateKeyResponse> call, Response<ValidateKeyResponse> response) {
                        publishProgress(10);
                        if (response != null && response.isSuccessful()) {
                            if (response.body().isStatus()) {
                                response.body().getUser().setServerTime(response.body().getServerTime());
                                response.body().getUser().setServerTimeDifference(response.body().getServerTime().getTime() - localTime);
                                // The server's user object is given the locally stored key, the
                                // one that was just validated.
                                response.body().getUser().setApiKey(user.getApiKey());
                                TicketScannerApplication.setLoggedInUser(response.body().getUser());

                                // The sync receives the progress bar to keep advancing it and
                                // reports to parent when it ends.
                                new OakService(tsa, parent).SyncAll(progressBar);
                            } else {
                                publishProgress(100);
                                Intent loginIntent = new Intent(tsa, LoginActivity.class);
                                startActivity(loginIntent);
                                finish();
                            }
                        } else {
                            // An error status is handled as a failed request.
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ValidateKeyResponse> call, Throwable t) {
                        // Used both for network failures and for error HTTP responses: the stored
                        // local user becomes the logged-in user, so work can continue without
                        // validation.
                        TicketScannerApplication.setLoggedInUser(user);

                        publishProgress(100);
                        synchronizingFailed();
                    }
                });

            } else {
                // No stored user or no key, so there is nothing to validate.
                publishProgress(100);
                Intent loginIntent = new Intent(tsa, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }
            return user;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgressPercentage(progress[0]);
        }

        @Override
        protected void onPostExecute(OakUser result) {
        }
    }

    private void synchronizingFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setTitle("Wij kunnen u niet autoriseren!");
        builder.setMessage("U kunt wel scannen en na afloop de tickets synchroniseren.");
        builder.setNegativeButton("Begrepen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(tsa, EventOverviewActivity.class);
                startActivity(i);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Intent i = new Intent(tsa, EventOverviewActivity.class);
                startActivity(i);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
