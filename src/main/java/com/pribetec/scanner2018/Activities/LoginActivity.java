/*
 * Signs a user in, either with email and password or with a hash returned by the QR scan screen.
 * Both paths disable the inputs and send a request through the API client. On success they store
 * the user with its API key and its offset from server time, mark it as logged in, and start a
 * full sync. When the sync finishes, the event overview opens and this screen closes. A rejected
 * login shows a dialog, other failures a toast or nothing, and every failure gives the inputs
 * back. Repeated taps on the logo switch the API client between development and production mode.
 */
package com.pribetec.scanner2018.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetec.scanner2018.Entities.OakUser;
import com.pribetec.scanner2018.Interfaces.IOakDataSync;
import com.pribetec.scanner2018.OakApi.Interface.ApiUserWebInterface;
import com.pribetec.scanner2018.OakApi.NetworkResponse.UserLoginResponse;
import com.pribetec.scanner2018.OakApi.OakApiClient;
import com.pribetec.scanner2018.OakService;
import com.pribetec.scanner2018.R;
import com.pribetec.scanner2018.TicketScannerApplication;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements IOakDataSync {


    TextView emailTextField;
    TextView passwordTextField;
    Button loginButton;
    Button loginWithQRButton;
    ProgressBar progressBar;
    ImageView logo;
    CardView loginButtonHolder;
    /**
     * Counts logo taps and returns to zero after each mode switch, so the next switch needs a
     * fresh run of taps.
     */
    int developmentTapCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Hide ActionBar
        getSupportActionBar().hide();

        setContentView(R.layout.activity_login);

        emailTextField = findViewById(R.id.editText2);
        passwordTextField = findViewById(R.id.editText);

        progressBar = findViewById(R.id.progressBar);

        // mutate() gives this progress bar its own drawable state, so the white filter does not
        // tint other views that share the drawable.
        Drawable drawable = progressBar.getProgressDrawable().mutate();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        progressBar.setProgressDrawable(drawable);

        progressBar.setVisibility(View.GONE);

        loginButton = findViewById(R.id.button);
        loginButtonHolder = findViewById(R.id.cardView3);

        loginWithQRButton = findViewById(R.id.button2);

        loginWithQRButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this.getBaseContext(), LoginScanActivity.class);
                // Request code 111 is the value onActivityResult checks to know the scan screen is
                // returning.
                startActivityForResult(intent, 111);
            }
        });


        GradientDrawable gradientDrawable = new GradientDrawable();


        // The two fields and the button each get their own copy of this background.
        gradientDrawable.setCornerRadius(38);

        gradientDrawable.setColor(Color.WHITE);

        emailTextField.setBackground(gradientDrawable);
        passwordTextField.setBackground(gradientDrawable.getConstantState().newDrawable());
        loginButton.setBackground(gradientDrawable.getConstantState().newDrawable());

        View.OnClickListener loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must hold at least one character; otherwise the click does nothing
                // and shows no message.
                if(emailTextField != null &&
                        emailTextField.getText() != null &&
                        emailTextField.getText().length() >= 1 &&
                        passwordTextField != null &&
                        passwordTextField.getText() != null &&
                        passwordTextField.getText().length() >= 1) {
                    // The progress bar and button animation are started here; login() then
                    // disables the inputs.
                    progressBar.setVisibility(View.VISIBLE);
                    Animation loginButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_button_animation);
                    loginButtonHolder.startAnimation(loginButtonAnimation);
                    login();
                }
            }
        };
        loginButton.setOnClickListener(loginClickListener);
        logo = findViewById(R.id.imageView);
        // Tapping the logo more than six times toggles between development and production mode
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                developmentTapCount++;
                if(developmentTapCount > 6){
                    // Only the two listed modes are switched; for any other value the counter
                    // still resets with no change.
                    switch(OakApiClient.getMode()){
                        case DEVELOPMENT:
                            OakApiClient.setMode(OakApiClient.OakApiClientMode.PRODUCTION);
                            showToast("Normal mode");
                            break;
                        case PRODUCTION:
                            OakApiClient.setMode(OakApiClient.OakApiClientMode.DEVELOPMENT);
                            showToast("Development mode");
                            break;
                    }
                    developmentTapCount = 0;
                }
            }
        });

    }

    private void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the user in with the entered e-mail address and password
     */
    private void login(){
        startLoading();
        ApiUserWebInterface userService = OakApiClient.getClient().create(ApiUserWebInterface.class);
        final OakService oakService = new OakService((TicketScannerApplication)this.getApplication(), this);
        // Taken before the request, so the stored difference is server time minus local send time;
        // a server time of 1,000,500 ms against a local 1,000,000 ms stores 500.
        final long currentTimeStampLocally = new Date().getTime();
        final Call<UserLoginResponse> loginCall = userService.
                getLoginByAccount(emailTextField.getText().toString(),passwordTextField.getText().toString());
        loginCall.enqueue(new Callback<UserLoginResponse>() {
            @Override
            public void onResponse(Call<UserLoginResponse> call, Response<UserLoginResponse> response) {
                if(response != null && response.isSuccessful()) {
                    // Any login result other than "success" is treated as an unknown account.
                    if(response.body().getLoginResult().equals("success")) {
                        final OakUser oakUser = response.body().getUser();
                        oakUser.setApiKey(response.body().getApiKey());
                        oakUser.setServerTime(response.body().getServerTime());
                        oakUser.setServerTimeDifference(oakUser.getServerTime().getTime() - currentTimeStampLocally);
                        // The database insert runs in the background and is not awaited; the
                        // logged-in user is set at once, on the main thread, before the sync
                        // starts.
                        new InsertUserAsyncTask().execute(oakUser);
                        TicketScannerApplication.setLoggedInUser(oakUser);
                        // The sync reports back through onDataSyncDone or onError, which is where
                        // loading ends on this path.
                        oakService.SyncAll(LoginActivity.this.progressBar);
                    }
                    else{
                        showLoginFail(getString(R.string.login_error_unknown_account));
                        stopLoading();
                    }
                }
                else{
                    // An unsuccessful HTTP response only re-enables the inputs, with no message.
                    stopLoading();
                }
            }

            @Override
            public void onFailure(Call<UserLoginResponse> call, Throwable t) {
                Toast toast= Toast.makeText(getApplicationContext(),
                        R.string.error_connection_error_title, Toast.LENGTH_SHORT);
                toast.show();
                stopLoading();
            }
        });
    }

    /**
     * Does the same as login() but validates a scanned instant-access hash; a rejected hash shows
     * the invalid-QR message, and a network failure only re-enables the inputs.
     */
    private void loginHash(String hash){
        startLoading();
        ApiUserWebInterface userService = OakApiClient.getClient().create(ApiUserWebInterface.class);
        final OakService oakService = new OakService((TicketScannerApplication)this.getApplication(), this);
        final long currentTimeStampLocally = new Date().getTime();
        final Call<UserLoginResponse> loginCall = userService.
                validateInstantAccessHash(hash);
        loginCall.enqueue(new Callback<UserLoginResponse>() {
            @Override
            public void onResponse(Call<UserLoginResponse> call, Response<UserLoginResponse> response) {
                if(response != null && response.isSuccessful()) {
                    if(response.body().getLoginResult().equals("success")) {
                        final OakUser oakUser = response.body().getUser();
                        oakUser.setApiKey(response.body().getApiKey());
                        oakUser.setServerTime(response.body().getServerTime());
                        oakUser.setServerTimeDifference(oakUser.getServerTime().getTime() - currentTimeStampLocally);

                        new InsertUserAsyncTask().execute(oakUser);
                        TicketScannerApplication.setLoggedInUser(oakUser);
                        oakService.SyncAll(LoginActivity.this.progressBar);
                    }
                    else{
                        showLoginFail(getString(R.string.login_error_invalid_qr));
                        stopLoading();
                    }
                }
                else{
                    stopLoading();
                }
            }

            @Override
            public void onFailure(Call<UserLoginResponse> call, Throwable t) {
                stopLoading();
            }
        });
    }

    /**
     * The dialog's single button has an empty handler, so pressing it just closes the dialog.
     */
    private void showLoginFail(String error){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(error);
        alertDialog.setNegativeButton(R.string.scan_popup_covid_understood, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    /**
     * Re-enables the inputs disabled by startLoading, hides the progress bar and stops the button
     * animation.
     */
    private void stopLoading(){
        progressBar.setVisibility(View.GONE);
        loginButton.setEnabled(true);
        loginWithQRButton.setEnabled(true);
        emailTextField.setEnabled(true);
        passwordTextField.setEnabled(true);
        loginButtonHolder.clearAnimation();
    }

    /**
     * Does not touch the progress bar: the email path makes it visible in its click listener,
     * while the QR path starts only the button animation.
     */
    private void startLoading(){
        loginButton.setEnabled(false);
        loginWithQRButton.setEnabled(false);
        emailTextField.setEnabled(false);
        passwordTextField.setEnabled(false);
    }

    @Override
    public void onDataSyncDone() {
        // Finishing this activity keeps the back button from returning to the login screen after a
        // sync.
        startActivity(new Intent(this, EventOverviewActivity.class));
        finish();
    }

    /**
     * Clears the user table before inserting, so at most the newest user row is kept; the returned
     * row id is not used.
     */
    private class InsertUserAsyncTask extends AsyncTask<OakUser, Integer, Long> {

        @Override
        protected Long doInBackground(OakUser... oakUsers) {
            TicketScannerApplication application = (TicketScannerApplication)getApplication();
            application.getDatabase().getUserDao().truncate();
            return application.getDatabase().getUserDao().insert(oakUsers[0]);
        }

        @Override
        protected void onPostExecute(Long id) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the scan screen is used, and its "hash" extra is sent to
        // loginHash; a cancelled scan leaves the screen as it was.
        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                Animation loginButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_button_animation);
                loginButtonHolder.startAnimation(loginButtonAnimation);
                String result = data.getStringExtra("hash");
                loginHash(result);
            }
        }
    }

    @Override
    public void onError(IOakDataSync.Error error) {
        // The sync after login failed: as with a failed login request, tell the user and give the
        // inputs back.
        Toast.makeText(getApplicationContext(), R.string.error_connection_error_title, Toast.LENGTH_SHORT).show();
        stopLoading();
    }
}
