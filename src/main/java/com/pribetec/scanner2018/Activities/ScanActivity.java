/*
 * Runs the ticket-scanning screen for one event. A continuous QR decoder passes each scan, but
 * only while the screen is in searching mode, to one of two AsyncTasks. Each task looks the ticket
 * or cluster up in the local database, marks open tickets as used, and returns a TicketResult
 * whose status picks the header, sound and vibration. Two threads run alongside: one asks
 * OakService every five seconds for tickets changed since the last server-adjusted time, and one
 * restores the neutral header after a delay passed through the shared shouldResetHeader field.
 * setupCamera must run before any scan, because it installs the decode callback and the
 * view-finder alpha field and starts both threads and the template load.
 */
package com.pribetec.scanner2018.Activities;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetec.scanner2018.DateHelper;
import com.pribetec.scanner2018.Entities.OakEvent;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.Entities.OakTicketTemplate;
import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;
import com.pribetec.scanner2018.Interfaces.IOakDataSync;
import com.pribetec.scanner2018.OakApi.Interface.ApiTicketWebInterface;
import com.pribetec.scanner2018.OakApi.NetworkResponse.SyncTicketsByDate;
import com.pribetec.scanner2018.OakApi.OakApiClient;
import com.pribetec.scanner2018.OakService;
import com.pribetec.scanner2018.R;
import com.pribetec.scanner2018.TicketScannerApplication;
import com.pribetec.scanner2018.ViewModels.ScanTotalViewModel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as the IOakDataSync listener that the sync thread hands to OakService. A finished sync
 * clears the invalid key counter, and repeated API key errors end the session.
 */
public class ScanActivity extends AppCompatActivity implements IOakDataSync {
    private Vibrator vibrator;
    /**
     * The sound and vibration toggles start on and the flash toggle starts off. Each menu button
     * flips its flag, and playPositiveSound and playNegativeSound read the flags again for every
     * result.
     */
    private boolean sound = true, vibration = true, flash = false;
    private ImageButton menuSound, menuVibration, menuFlash, clickToScan, mainMenuButton;
    private TextView headerFailDate, headerFailUnknown, headerFailStatus, headerStartText, headerMainText, headerNamePlate, headerTemplateName, ticketCountTotal, ticketCountOpen, ticketCountUsed;
    private ConstraintLayout headerFailConstraint, headerSuccessConstraint, headerNeutralConstraint;
    /**
     * dateFormatTime gives the hour and minute part that readableDate appends to both of its
     * output forms.
     */
    private SimpleDateFormat dateFormat, dateFormatTime = new SimpleDateFormat("HH:mm");
    /**
     * Holds the template ids from the "validList" intent extra. A scanned ticket whose template id
     * is not in this list gets INVALIDTEMPLATE. The same list filters the cluster query and feeds
     * the ViewModel's counts.
     */
    private ArrayList<Integer> validTicketTemplateList;
    /**
     * Maps template id to template entity. GetTicketTemplateList builds it in onPostExecute, and
     * it stays null until that task finishes. setTicketPositive and the partial-cluster dialog
     * read template names from it.
     */
    private LinkedHashMap<Integer, OakTicketTemplate> validTemplateList;
    private DecoratedBarcodeView barcodeView;
    private OakEvent event;
    private Button openStatsCard;
    private CardView mainStatsCard;
    private TicketScannerApplication tsa;
    private ScanTotalViewModel mViewModel;

    /**
     * searching gates the decode callback. It starts false, so nothing is validated until the
     * click-to-scan button calls setSearching. shouldBackgroundThreadRun is the sync loop's
     * condition and is cleared by onDestroy or by the third consecutive invalid API key error.
     */
    private boolean menuOpen = false, searching = false, shouldBackgroundThreadRun = true;
    /**
     * Gives reflective access to the view finder's SCANNER_ALPHA array. Swapping that array
     * between eight zeros and the pulsing values below hides or shows the scan laser.
     */
    private Field scannerAlphaField;

    /**
     * Counts consecutive INVALID_API_KEY errors. onDataSyncDone resets it, so a single successful
     * sync in between starts the count again from zero.
     */
    private int invalidApiKeyCount = 0;

    /**
     * Holds a static reference to each MediaPlayer while it plays. The player's completion
     * listener releases it and removes it again, so overlapping result sounds each keep their own
     * entry.
     */
    private static Set<MediaPlayer> activePlayers = new HashSet<>();

    /**
     * Alpha steps for the laser while searching: it rises from 0 to full 255 and falls back over
     * eight frames, then repeats.
     */
    protected static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    /**
     * Milliseconds until the reset thread restores the neutral header; 0 means nothing is pending.
     * A value of -1 parks the thread, because it only acts on positive values. Example: a result
     * sets 5000, and within 100 ms the thread takes the value, writes 0 and sleeps 5000 ms. It
     * resets the header only if the field is still 0 when it wakes. If a newer scan set 5000
     * meanwhile, that reset is skipped and the new delay starts on the next pass.
     */
    private int shouldResetHeader = 0;
    /**
     * Loop condition of the header reset thread; onDestroy clears it.
     */
    private boolean shouldBackgroundResetThreadRun = true;

    //used to set the ticket status labels to their correct start values on page load
    private boolean initialTicketStatistics = false;

    /**
     * Builds the whole screen, wires the menu, counters and statistics card, and sets up the
     * camera either now or after the permission prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the layout draw under the status bar. From Lollipop the translucent flag is then
        // cleared so the transparent status bar colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        //make translucent statusBar on kitkat devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        //make fully Android Transparent Status bar; the status bar colour exists from Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The window and system UI flags are applied first, then the layout is inflated.
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait and kept awake for as long as the scanner is shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //retrieving intent params. bundles are used internally to give this activity an event, and the possible validTicketTemplateList
        validTicketTemplateList = getIntent().getIntegerArrayListExtra("validList");
        // The event parcelable comes from the "event" extra. Its id drives the sync thread, the
        // cluster query and the covid form, and its covid check value decides whether covid rules
        // apply.
        event = getIntent().getParcelableExtra("event");

        setContentView(R.layout.scan_activity);
        barcodeView = findViewById(R.id.barcode_scanner);
        // The library's status text is hidden so that only the custom header reports results.
        barcodeView.getStatusView().setVisibility(View.GONE);

        // if the device does not have camera permissions, ask for it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult. That method calls setupCamera only
            // when the permission is granted and closes the activity otherwise.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    11111);
        } else {
            setupCamera();
        }


        //if the "click to scan" button is clicked, set the scanner to search again.
        clickToScan = findViewById(R.id.clickToScan);
        // This button is the only path back into searching mode after each result, and it also
        // enables the first scan.
        clickToScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearching();
            }
        });
        //setting the ViewModel that pulls the live data for the total ticket count
        mViewModel = new ScanTotalViewModel((TicketScannerApplication) getApplication(), event, validTicketTemplateList);

        // observe the total tickets, default value is 0
        mViewModel.getTotal().observe(this, new Observer<Integer>() {
            // The used count is parsed back from the label text, so the labels must always hold
            // plain integers. They are set to "0" further down in onCreate, before any LiveData
            // value reaches a started observer.
            @Override
            public void onChanged(@Nullable final Integer total) {
                // Update the UI, the live data will wait/update until the loading of the total is ready
                recalculateTicketCount(total, Integer.parseInt(ticketCountUsed.getText().toString()));
            }
        });
        //observe the used tickets, the total and used one
        mViewModel.getUsed().observe(this, new Observer<Integer>() {
            // Mirrors the total observer: the new used value is paired with the total currently
            // shown in its label.
            @Override
            public void onChanged(@Nullable final Integer used) {
                // Update the UI, the live data will wait/update until the loading of the total is ready
                recalculateTicketCount(Integer.parseInt(ticketCountTotal.getText().toString()), used);
            }
        });
        // Sums open and used counts over all statistic rows and takes the total as their sum.
        // Example: rows with open 3, used 2 and with open 1, used 4 give open 4, used 6 and total
        // 10.
        mViewModel.getStatistics().observe(this, new Observer<List<OakTicketTemplateStatisticRow>>() {
            @Override
            public void onChanged(@Nullable List<OakTicketTemplateStatisticRow> builtRows) {
                int ticketUsed = 0;
                int ticketOpen = 0;
                for (OakTicketTemplateStatisticRow r : builtRows) {
                    ticketOpen += r.getOpen();
                    ticketUsed += r.getUsed();
                }
                int ticketTotal = ticketOpen + ticketUsed;
                // Before the first sync stores rows, the counts from the tickets stay.
                if (builtRows.size() > 0) {
                    ticketCountTotal.setText("" + ticketTotal);
                    ticketCountUsed.setText("" + ticketUsed);
                    ticketCountOpen.setText("" + ticketOpen);
                }
            }
        });


        // tsa gives the validation tasks the database and the logged-in user's server time
        // difference.
        tsa = (TicketScannerApplication) getApplication();

        headerFailConstraint = findViewById(R.id.constraint_header_fail);
        headerFailConstraint.setMinHeight(headerFailConstraint.getHeight() + 24);

        headerSuccessConstraint = findViewById(R.id.constraint_header_success);
        headerSuccessConstraint.setMinHeight(headerSuccessConstraint.getHeight() + 24);

        headerNeutralConstraint = findViewById(R.id.constraint_header_neutral);
        headerNeutralConstraint.setMinHeight(headerNeutralConstraint.getHeight() + 24);

        headerFailDate = findViewById(R.id.HeaderFailDate);
        headerFailUnknown = findViewById(R.id.headerFailUnknown);
        headerFailStatus = findViewById(R.id.HeaderFailStatus);
        headerMainText = findViewById(R.id.HeaderMainText);
        headerStartText = findViewById(R.id.HeaderStartText);
        headerNamePlate = findViewById(R.id.HeaderNamePlate);
        headerTemplateName = findViewById(R.id.HeaderTemplateName);
        ticketCountTotal = findViewById(R.id.ticketCountTotal);
        ticketCountOpen = findViewById(R.id.ticketCountOpen);
        ticketCountUsed = findViewById(R.id.ticketCountUsed);

        // The counters start at "0" so that the observers and the +1/-1 update in ValidateBarcode
        // can always parse them.
        ticketCountTotal.setText("0");
        ticketCountOpen.setText("0");
        ticketCountUsed.setText("0");


        dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("nl", "NL"));
        dateFormatTime = new SimpleDateFormat("HH:mm");

        mainMenuButton = findViewById(R.id.main_menu_button);
        menuSound = findViewById(R.id.menu_button_sound);
        // Across the menu, full alpha means a toggle is on and half alpha means it is off.
        // toggleMenu restores this alpha when it opens the menu.
        if (sound) {
            menuSound.setAlpha(1f);
        } else {
            menuSound.setAlpha(.5f);
        }
        menuVibration = findViewById(R.id.menu_button_vibrate);
        if (vibration) {
            menuVibration.setAlpha(1f);
        } else {
            menuVibration.setAlpha(.5f);
        }
        menuFlash = findViewById(R.id.menu_button_flash);
        // The flash always starts off, so its button starts at half alpha.
        menuFlash.setAlpha(.5f);

        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

        menuSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new sound setting takes effect from the next result sound onwards.
                sound = !sound;

                if (sound) {
                    menuSound.setAlpha(1f);
                    menuSound.setImageResource(R.drawable.ic_volume_high_black_18dp);
                } else {
                    menuSound.setAlpha(.5f);
                    menuSound.setImageResource(R.drawable.ic_volume_low_black_18dp);
                }
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration toggle is wired only on devices with a vibrator. On other devices
        // vibration is forced off and the button is hidden, so the sound routines never reach
        // vibrator.vibrate there.
        if (vibrator.hasVibrator()) {
            menuVibration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning vibration on gives a 150 ms buzz as feedback. From Android O the
                    // VibrationEffect call is used, and older versions use the plain duration
                    // overload.
                    vibration = !vibration;

                    if (vibration) {
                        menuVibration.setAlpha(1f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(150);
                        }
                    } else {
                        menuVibration.setAlpha(.5f);
                    }
                }
            });
        } else {
            vibration = false;
            menuVibration.setVisibility(View.GONE);
        }

        // Devices without a camera flash lose the torch button, and the flag stays false.
        if (!hasFlash()) {
            flash = false;
            menuFlash.setVisibility(View.GONE);
        } else {
            menuFlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flash = !flash;

                    if (flash) {
                        menuFlash.setAlpha(1f);
                        menuFlash.setImageResource(R.drawable.ic_flashlight_black_18dp);
                        // The torch is switched through the barcode view, which owns the camera.
                        barcodeView.setTorchOn();
                    } else {
                        menuFlash.setAlpha(.5f);
                        menuFlash.setImageResource(R.drawable.ic_flashlight_off_black_18dp);
                        barcodeView.setTorchOff();
                    }
                }
            });
        }

        mainStatsCard = findViewById(R.id.cardView4);
        final ImageButton closeStatsButton = findViewById(R.id.close_stats);

        // The statistics card is shown only to users whose showStatistics() is true. For all other
        // users the card and its close button are hidden, and the menu button gets 20 px left and
        // bottom margins instead.
        if (TicketScannerApplication.getLoggedInUser().showStatistics()) {
            openStatsCard = findViewById(R.id.open_stats_card);
            // Alpha 0 makes the button's text fully transparent, so only the indicator image shows
            // where the card was.
            openStatsCard.setTextColor(Color.argb(0, 0, 0, 0));
            final ImageView openStatsIndicator = findViewById(R.id.open_stats_indicator);
            //closing statistics card
            closeStatsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close button is disabled and hidden before the slide, so it cannot be
                    // tapped again mid-animation. The open handler enables it again when its own
                    // animation ends.
                    closeStatsButton.setEnabled(false);
                    closeStatsButton.setAlpha(0f);
                    // Slides the card right by 105% of its width so it is fully off screen; a 400
                    // px wide card moves 420 px. The end action then shows the open button and
                    // fades its indicator in.
                    mainStatsCard.animate()
                            .setDuration(500)
                            .translationX((int) (mainStatsCard.getWidth() * 1.05))
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    openStatsCard.setVisibility(View.VISIBLE);
                                    openStatsIndicator.animate()
                                            .alpha(1f)
                                            .setDuration(300)
                                            .start();
                                }
                            })
                            .start();
                }
            });

            //opening statistics card
            openStatsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reverses the close animation: the open button disappears at once, the card
                    // slides back to 0, and only after that does the close button fade in and
                    // become enabled again while the indicator fades out.
                    openStatsCard.setVisibility(View.GONE);

                    mainStatsCard.animate()
                            .setDuration(500)
                            .translationX(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    closeStatsButton.animate()
                                            .alpha(1f)
                                            .setDuration(300)
                                            .start();
                                    closeStatsButton.setEnabled(true);
                                    openStatsIndicator.animate()
                                            .alpha(0f)
                                            .setDuration(300)
                                            .start();
                                }
                            })
                            .start();
                }
            });
        } else {
            mainStatsCard.setVisibility(View.GONE);
            closeStatsButton.setVisibility(View.GONE);

            // With no statistics card, the menu button moves to fixed 20 px margins.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainMenuButton.getLayoutParams();
            params.leftMargin = 20;
            params.bottomMargin = 20;
        }

        // Replaces the Dutch date format made earlier, so readableDate shows full dates in the
        // locale that DateHelper picks for this context.
        dateFormat = new SimpleDateFormat("dd MMMM yyyy", DateHelper.getLocale(this));
    }

    //setup function for the barcode scanner. If the user has camera permission it will be run onCreate, otherwise onRequestPermissionsResult which is called after the user allows camera
    private void setupCamera() {
        // The decoder is limited to QR codes, so no other barcode format reaches the callback.
        List<BarcodeFormat> desiredBarcodeFormats = Arrays.asList(BarcodeFormat.QR_CODE);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(desiredBarcodeFormats));
        // Scanner settings are read from this activity's intent.
        barcodeView.initializeFromIntent(getIntent());
        // decodeContinuous keeps calling the callback for every decoded frame. The callback's
        // searching check decides which decodes are handled.
        barcodeView.decodeContinuous(callback);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        barcodeView.getViewFinder();
        try {

            // Reaches the view finder's private SCANNER_ALPHA field by reflection and fills it
            // with eight zeros, so the laser stays hidden until setSearching. If the field cannot
            // be found or set, the exception is only printed.
            scannerAlphaField = barcodeView.getViewFinder().getClass().getDeclaredField("SCANNER_ALPHA");
            scannerAlphaField.setAccessible(true);
            scannerAlphaField.set(barcodeView.getViewFinder(), new int[8]);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Both threads and the template load start here, so they run only once the camera is set
        // up. If the permission is refused, the activity finishes and they never start.
        StartBackgroundThread();
        StartBackgroundResetThread();
        // Loads the template entities for the valid ids into validTemplateList on a background
        // thread.
        new GetTicketTemplateList().execute(validTicketTemplateList);
    }

    // check the result of a permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // request code of the camera permission request
        if (requestCode != 11111) {
            // Any other request code is not handled here.
            return;
        }

        // An empty result array means the permission dialog was interrupted. It is treated as a
        // refusal, and the screen closes.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        } else {
            finish();
        }
    }

    // the floating menu animates in and out of view
    private void toggleMenu() {

        if (!menuOpen) { //Menu is gesloten, zal nu geopend worden
            // Opening moves the sound button up by 1.5 times its height plus 5 px from the menu
            // button's pivot. Example: a pivotY of 20 and a height of 40 give 20 - 65 = -45.
            // Vibration moves diagonally up and right, and flash moves right.
            menuSound.animate().translationY(mainMenuButton.getPivotY() - ((menuSound.getHeight() * 1.5f) + 5)).setDuration(300).start();
            menuSound.animate().alpha(sound ? 1 : .5f).setDuration(300).start();
            menuVibration.animate().translationX(mainMenuButton.getPivotX() + (mainMenuButton.getWidth() / 2) + 5).setDuration(300).start();
            menuVibration.animate().translationY(mainMenuButton.getPivotY() - ((menuSound.getHeight() * 1.5f) + 5)).setDuration(300).start();
            menuVibration.animate().alpha(vibration ? 1 : .5f).setDuration(300).start();
            menuFlash.animate().translationX(mainMenuButton.getPivotX() + (mainMenuButton.getWidth() / 2) + 5).setDuration(300).start();
            menuFlash.animate().alpha(flash ? 1 : .5f).setDuration(300).start();

			// The menu button is fully opaque while the menu is open and drawn at 0.8 alpha while
			// it is closed.
			mainMenuButton.setAlpha(1.0f);
        } else { //Menu staat open, zal nu gesloten worden
            // Closing slides each button back near the menu button's pivot and fades it to alpha
            // 0.
            menuSound.animate().translationY(mainMenuButton.getPivotY() - (menuSound.getHeight() / 2)).setDuration(300).start();
            menuSound.animate().alpha(0).setDuration(300).start();
            menuVibration.animate().translationX(mainMenuButton.getPivotX() - (mainMenuButton.getWidth() / 2) - 5).setDuration(300).start();
            menuVibration.animate().translationY(mainMenuButton.getPivotY() - (menuSound.getHeight() / 2)).setDuration(300).start();
            menuVibration.animate().alpha(0).setDuration(300).start();
            menuFlash.animate().translationX(mainMenuButton.getPivotX() - (mainMenuButton.getWidth() / 2) - 5).setDuration(300).start();
            menuFlash.animate().alpha(0).setDuration(300).start();

			mainMenuButton.setAlpha(0.8f);
        }
        // The flag flips after the animations start, so each call toggles between the two
        // branches.
        menuOpen = !menuOpen;
    }

    //this function sets the ticket count for the three TextViews, until both counts have loaded
    private void recalculateTicketCount(Integer total, Integer used) {
        // Values are applied until both observers have delivered one. After that, the labels are
        // driven by the statistics observer and by the local +1/-1 adjustments made on each
        // successful scan.
        if (!initialTicketStatistics) {
            // Example: a total of 120 and 45 used give labels of 120, 45 and 75 open.
            ticketCountTotal.setText(total + "");
            ticketCountUsed.setText(used + "");
            ticketCountOpen.setText((total - used) + "");
        }
        // The flag is computed after the labels are written. The call that delivers the second
        // value therefore still updates the labels, and every later call leaves them alone.
        initialTicketStatistics = mViewModel.getTotal().getValue() != null && mViewModel.getUsed().getValue() != null;
    }

    //sets or clears the given flag bits on the activity window
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        // Reads the current attributes, ORs the bits in or masks them out, and writes the
        // attributes back. Any flags outside the given bits are left unchanged.
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (barcodeView != null) {
            // Restarts the camera preview and decoding when the activity returns to the
            // foreground. onPause stops them in the same way.
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public void onDataSyncDone() {
        // A successful sync means the key works, so only errors in an unbroken run count toward
        // logout.
        invalidApiKeyCount = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each thread sees its flag on its next loop check: the sync thread after its current 5 s
        // sleep, and the reset thread within 100 ms or after a pending reset delay.
        shouldBackgroundThreadRun = false;
        shouldBackgroundResetThreadRun = false;
    }

    @Override
    public void onError(IOakDataSync.Error error) {
        if (error == IOakDataSync.Error.INVALID_API_KEY) {

            // The pre-increment makes the third consecutive INVALID_API_KEY error (count 3 > 2)
            // stop the sync loop, log out and show the revoked-key dialog. Other error types are
            // not acted on here.
            if (++invalidApiKeyCount > 2) {
                shouldBackgroundThreadRun = false;

                ((TicketScannerApplication) getApplication()).logout();

                AlertDialog.Builder ab = new AlertDialog.Builder(this);

                ab.setTitle(R.string.error_revoked_api_key);
                ab.setMessage(R.string.error_revoked_api_key_body);

                ab.setPositiveButton(R.string.error_connection_error_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

                ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });

                AlertDialog ac = ab.create();
                // Tapping outside cancels the dialog. The cancel listener also calls finish, so
                // every way of closing the dialog leaves the screen.
                ac.setCanceledOnTouchOutside(true);
                ac.show();
            }
        }
    }

    private void showSomeInvalidTicketsDialog(String message) {
        // -1 holds the header for as long as the dialog is open, because the reset thread ignores
        // values that are not positive.
        shouldResetHeader = -1;
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        ab.setTitle(R.string.scan_popup_some_invalid_tickets_title);

        ab.setPositiveButton(R.string.scan_popup_some_invalid_tickets_approve, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirming or cancelling the dialog sets a new five-second delay before the
                // header resets.
                shouldResetHeader = 5000;
            }
        });

        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                shouldResetHeader = 5000;
            }
        });
        ab.setMessage(message);

        AlertDialog ac = ab.create();

        ac.setCanceledOnTouchOutside(true);
        ac.show();
    }

    private boolean shouldShowCoronaWarning() {
        // Covid rules apply only when the event's check value is exactly "true". A null or any
        // other value turns them off.
        return (event.getCovidCheck() != null && event.getCovidCheck().equals("true"));
    }

    /**
     * "invited", "unknown" and no answer show the invitation message and send the covid form. The
     * form uses the cluster EAN when present, otherwise the ticket's own EAN. "yes" shows the
     * contact message. The negative sound and the dialog follow in every case where the check is
     * "true".
     */
    private void ShowCovid19Message(OakTicket ticket) {
        if (event.getCovidCheck() != null) {
            String message = "";
            // From the validation tasks this is reached only for tickets marked "invited" or
            // "yes", or with no answer, "" or "unknown". The message is therefore always one of
            // the two strings.
            if (event.getCovidCheck() != "" && event.getCovidCheck().equals("true")) {

                if (ticket.getHasCovidSymptoms() == null || ticket.getHasCovidSymptoms().equals("") || ticket.getHasCovidSymptoms().equals("invited") || ticket.getHasCovidSymptoms().equals("unknown")) {
                    message = getString(R.string.scan_popup_covid_invited);
                    if (ticket.getCluster_ean() != null && !ticket.getCluster_ean().equals("")) {
                        sendCovidForm(ticket.getCluster_ean());
                    } else {
                        sendCovidForm(ticket.getEan());
                    }
                } else if (ticket.getHasCovidSymptoms().equals("yes")) {
                    message = getString(R.string.scan_popup_covid_contact);
                }

                playNegativeSound();

                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(R.string.scan_popup_covid_title);
                // The OK button only closes the dialog. No header reset is scheduled for covid
                // results, so the header stays neutral.
                ab.setPositiveButton(R.string.scan_popup_covid_understood, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                ab.setMessage(message);

                AlertDialog ac = ab.create();

                ac.setCanceledOnTouchOutside(true);
                ac.show();
            }
        }
    }

    private void sendCovidForm(String ean) {
        // Enqueues the form call with the user's API key, the event id and the given EAN. The call
        // runs asynchronously, and both callbacks are empty, so its outcome does not affect the
        // scan flow.
        ApiTicketWebInterface apiService = OakApiClient.getClient().create(ApiTicketWebInterface.class);
        Call<SyncTicketsByDate> call = apiService.SendCovidForm(TicketScannerApplication.getLoggedInUser().getApiKey(), this.event.getId(), ean);
        call.enqueue(new retrofit2.Callback<SyncTicketsByDate>() {
            @Override
            public void onFailure(Call<SyncTicketsByDate> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<SyncTicketsByDate> call, Response<SyncTicketsByDate> response) {
            }
        });

    }

    private void ResetHeader() {
        // Hides every result label and both coloured panels and shows the neutral one.
        // setSearching calls this before each scan, so each result setter only needs to show its
        // own labels.
        headerFailDate.setText("");

        headerStartText.setVisibility(View.INVISIBLE);
        headerFailDate.setVisibility(View.INVISIBLE);
        headerFailUnknown.setVisibility(View.INVISIBLE);
        headerFailStatus.setVisibility(View.INVISIBLE);
        headerTemplateName.setVisibility(View.INVISIBLE);
        headerNamePlate.setVisibility(View.INVISIBLE);
        headerMainText.setVisibility(View.INVISIBLE);

        headerFailConstraint.setVisibility(View.INVISIBLE);
        headerSuccessConstraint.setVisibility(View.INVISIBLE);
        headerNeutralConstraint.setVisibility(View.VISIBLE);
    }

    private void setTicketUsed(TicketResult result) {
        headerStartText.setVisibility(View.INVISIBLE);
        // The used header shows when the ticket was first admitted, formatted by readableDate.
        headerFailDate.setText(readableDate(result.ticket.getEntranceTime()));
        headerFailDate.setVisibility(View.VISIBLE);
        headerFailUnknown.setVisibility(View.INVISIBLE);
        headerFailStatus.setVisibility(View.VISIBLE);

        headerFailConstraint.setVisibility(View.VISIBLE);
        headerSuccessConstraint.setVisibility(View.INVISIBLE);

        playNegativeSound();
    }

    private void setTicketInvalidTemplate(TicketResult result) {
        headerStartText.setVisibility(View.INVISIBLE);
        headerFailDate.setVisibility(View.INVISIBLE);
        headerFailUnknown.setVisibility(View.VISIBLE);
        // Invalid-template and unknown tickets share the headerFailUnknown label and differ only
        // in its text.
        headerFailUnknown.setText(R.string.scan_header_invalid_ticket_type);
        headerFailStatus.setVisibility(View.INVISIBLE);

        headerFailConstraint.setVisibility(View.VISIBLE);
        headerSuccessConstraint.setVisibility(View.INVISIBLE);

        playNegativeSound();
    }

    private void setTicketUnknown(TicketResult result) {
        headerStartText.setVisibility(View.INVISIBLE);
        headerFailDate.setVisibility(View.INVISIBLE);
        headerFailUnknown.setVisibility(View.VISIBLE);
        headerFailUnknown.setText(R.string.scan_header_unknown_ticket);
        headerFailStatus.setVisibility(View.INVISIBLE);

        headerFailConstraint.setVisibility(View.VISIBLE);
        headerSuccessConstraint.setVisibility(View.INVISIBLE);

        playNegativeSound();
    }

    private void setTicketPositive(TicketResult result) {
        headerMainText.setVisibility(View.VISIBLE);
        headerStartText.setVisibility(View.INVISIBLE);
        headerNamePlate.setVisibility(View.VISIBLE);
        headerNamePlate.setText(result.ticket.getFirstName() + " " + result.ticket.getLastName());
        headerTemplateName.setVisibility(View.VISIBLE);

        // The ticket passed the valid-id check, and the map was loaded from those same ids. The
        // lookup therefore expects an entry once GetTicketTemplateList has finished.
        headerTemplateName.setText(validTemplateList.get(result.ticket.getTicketTemplateId()).getName());


        headerFailConstraint.setVisibility(View.INVISIBLE);
        headerSuccessConstraint.setVisibility(View.VISIBLE);

        playPositiveSound();
    }

    private String readableDate(Date ticketDate) {
        Calendar cal = Calendar.getInstance();
        // Example: an entrance at 14:05 today gives the today_time_at string filled with "14:05".
        // An earlier day gives the full date, the time_at word and "14:05".
        if (isSameDay(ticketDate, cal.getTime())) {
            return String.format(getString(R.string.today_time_at), dateFormatTime.format(ticketDate));
        }

        return dateFormat.format(ticketDate) + " " + getString(R.string.time_at) + " " + dateFormatTime.format(ticketDate);
    }

    public boolean isSameDay(Date date1, Date date2) {
        // Compares yyyyMMdd strings in the default time zone. Times of 23:59 and 00:01 only two
        // minutes apart therefore count as different days.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(date1).equals(fmt.format(date2));
    }

    private boolean hasFlash() {
        // Checks the system feature flag for a camera flash on this device.
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void playPositiveSound() {
        if (sound) {
            // Each result creates its own player, so quick successive scans can overlap. The
            // static set keeps a reference to each player until it completes.
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.positive);
            activePlayers.add(mp);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    activePlayers.remove(mediaPlayer);
                }
            });
            mp.start();
        }

        // A success is a single 150 ms buzz, unlike the triple pattern used for failures.
        if (vibration) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(150);
            }
        }
    }

    private void playNegativeSound() {
        if (sound) {
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.negative);
            activePlayers.add(mp);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    activePlayers.remove(mediaPlayer);
                }
            });
            mp.start();
        }

        if (vibration) {
            // No initial delay, then three 100 ms buzzes, each followed by a 300 ms pause, for
            // 1200 ms in all. A repeat index of -1 plays the pattern once.
            long[] pattern = {0, 100, 300, 100, 300, 100, 300};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    private void setSearching() {
        // Hides the button, re-enables the callback, clears the header and restores the pulsing
        // laser values.
        clickToScan.setVisibility(View.GONE);
        searching = true;
        ResetHeader();

        try {
            scannerAlphaField.set(barcodeView.getViewFinder(), SCANNER_ALPHA);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void setSearchingComplete() {
        clickToScan.setVisibility(View.VISIBLE);
        searching = false;

        try {
            // Eight zeros hide the laser again while a result is shown.
            scannerAlphaField.set(barcodeView.getViewFinder(), new int[8]);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Decoded frames keep arriving after a result, and they are dropped until the next
            // button press.
            if (!searching) return;

            // stop accepting scans until the current one has been validated
            searching = false;
            // Clearing the flag before starting the task stops later frames of the same code from
            // starting a second validation. Codes starting with "TC-" are cluster EANs, and all
            // other text is treated as a single ticket EAN.
            if (result.getText().startsWith("TC-")) //TC is het "prefix" voor clusterEAN scans
                new ValidateBarcodeCluster().execute(result.getText());
            else
                new ValidateBarcode().execute(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };


    private void StartBackgroundThread() {
        new Thread() {
            @Override
            public void run() {
                // The service gets this activity as listener, which connects sync success and
                // errors to onDataSyncDone and onError.
                TicketScannerApplication tsa = (TicketScannerApplication) getApplication();
                OakService service = new OakService(tsa, ScanActivity.this);
                // The first sync call passes null. Each later call passes the time that was
                // recorded after the previous call.
                Date lastSync = null;
                try {
                    while (shouldBackgroundThreadRun) {
                        service.synchronizeTicketByDate(event.getId(), lastSync);
                        // The time is stored in server clock by adding the user's server time
                        // difference. Example: a device time of 10:00:00 with a difference of
                        // +30000 ms gives 10:00:30.
                        lastSync = new Date((new Date().getTime() + tsa.getLoggedInUser().getServerTimeDifference()));
                        sleep(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void StartBackgroundResetThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    while (shouldBackgroundResetThreadRun) {
                        // Polls every 100 ms and acts only when a positive delay is pending.
                        if (shouldResetHeader > 0) {
                            int resetTicks = shouldResetHeader;
                            shouldResetHeader = 0;
                            // The field is cleared before sleeping, so a newer delay written
                            // during the sleep shows up as non-zero and cancels this reset.
                            sleep(resetTicks);
                            if (shouldResetHeader == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ResetHeader();
                                    }
                                });
                            }
                        }
                        sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private class GetTicketTemplateList extends AsyncTask<ArrayList<Integer>, Integer, List<OakTicketTemplate>> {
        //get the valid templates from the database
        @Override
        protected List<OakTicketTemplate> doInBackground(ArrayList<Integer>... integers) {
            // Runs the DAO query off the UI thread with the valid id list given to execute.
            return ((TicketScannerApplication) getApplication()).getDatabase().getTicketTemplateDao().getByTemplateIds(integers[0]);
        }

        @Override
        protected void onPostExecute(List<OakTicketTemplate> oakTicketTemplates) {
            // creating a map, where the key is template_id and the value is the OakTicketTemplate
            validTemplateList = new LinkedHashMap<>();
            for (OakTicketTemplate t : oakTicketTemplates) {
                validTemplateList.put(t.getId(), t);
            }
        }
    }

    private class ValidateBarcode extends AsyncTask<String, Integer, TicketResult> {
        @Override
        protected TicketResult doInBackground(String... s) {
            TicketResult result = new TicketResult();
            result.barcode = s[0];
            // Looks the scanned text up as a ticket EAN. No match gives UNKNOWN.
            result.ticket = tsa.getDatabase().getTicketDao().getTicketByEan(result.barcode);
            if (result.ticket == null) {
                result.status = TicketResultEnum.UNKNOWN;
            } else {
                boolean covidCheck = true;
                // The covid answer decides first. "invited", null, "" or "unknown" give
                // COVID_SYMPTOMS, and so does "yes". "no" and any other value fall through to the
                // normal checks.
                if (shouldShowCoronaWarning()) {
                    if ("invited".equals(result.ticket.getHasCovidSymptoms())) {
                        result.status = TicketResultEnum.COVID_SYMPTOMS;
                        covidCheck = false;
                    } else if (!(result.ticket.getHasCovidSymptoms() == null || result.ticket.getHasCovidSymptoms().equals("") || result.ticket.getHasCovidSymptoms().equals("unknown"))) {
                        if (!result.ticket.getHasCovidSymptoms().equals("no")) {
                            if (result.ticket.getHasCovidSymptoms().equals("yes")) {
                                result.status = TicketResultEnum.COVID_SYMPTOMS;
                                covidCheck = false;
                            }
                        }
                    } else // unknown
                    {
                        result.status = TicketResultEnum.COVID_SYMPTOMS;
                        covidCheck = false;
                    }
                    if (!covidCheck)
                        return result;
                }

                // The template must be valid. Then "used" gives USED, and "open" is marked used
                // and gives SUCCESS. Any other status gives UNKNOWN.
                if (validTicketTemplateList.contains(result.ticket.getTicketTemplateId())) { // is dit ticket geldig voor dit event?
                    if (result.ticket.getStatus().equals("used")) {
                        result.status = TicketResultEnum.USED;
                    } else if (result.ticket.getStatus().equals("open")) {
                        // The entrance time is stored in server clock, the status becomes "used"
                        // and lastUpdatedOn is set to 0 before the row is written back.
                        result.ticket.setEntranceTime(new Date((new Date().getTime() + tsa.getLoggedInUser().getServerTimeDifference())));
                        result.ticket.setStatus("used");
                        result.ticket.setLastUpdatedOn(0);
                        tsa.getDatabase().getTicketDao().update(result.ticket);

                        result.status = TicketResultEnum.SUCCESS;
                        // The labels can only be touched on the UI thread. Example: used 45 and
                        // open 75 become 46 and 74.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ticketCountUsed.setText(Integer.toString(Integer.parseInt(ticketCountUsed.getText().toString()) + 1));
                                ticketCountOpen.setText(Integer.toString(Integer.parseInt(ticketCountOpen.getText().toString()) - 1));
                            }
                        });
                    } else {
                        result.status = TicketResultEnum.UNKNOWN;
                    }
                } else {
                    result.status = TicketResultEnum.INVALIDTEMPLATE;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(TicketResult result) {
            // A covid result shows only the dialog: the header is not changed and no reset is
            // scheduled.
            if (result.status == TicketResultEnum.COVID_SYMPTOMS) {
                ShowCovid19Message(result.ticket);
                setSearchingComplete();
                return;
            }

            if (result.status == TicketResultEnum.SUCCESS) {
                setTicketPositive(result);
            } else if (result.status == TicketResultEnum.USED) {
                setTicketUsed(result);
            } else if (result.status == TicketResultEnum.INVALIDTEMPLATE) {
                setTicketInvalidTemplate(result);
            } else if (result.status == TicketResultEnum.UNKNOWN) {
                setTicketUnknown(result);
            }
            // Every other result keeps its header for five seconds before the reset thread
            // restores it.
            shouldResetHeader = 5000;
            setSearchingComplete();
        }
    }

    private class ValidateBarcodeCluster extends AsyncTask<String, Integer, TicketResult> {
        @Override
        protected TicketResult doInBackground(String... s) {
            TicketResult result = new TicketResult();
            result.barcode = s[0];
            result.clusterTickets = new ArrayList<>();
            // Fetches the tickets in this cluster for this event, already filtered by the valid
            // template ids.
            List<OakTicket> clusterTickets = tsa.getDatabase().getTicketDao().getTicketByClusterEan(result.barcode, event.getId(), validTicketTemplateList);
            if (clusterTickets == null || clusterTickets.size() == 0) {
                result.status = TicketResultEnum.UNKNOWN;
            } else {
                boolean covidCheck = true;
                if (shouldShowCoronaWarning()) {
                    // The covid rules are applied to the first ticket of the cluster only, with
                    // the same outcomes as for single tickets. That ticket is stored in
                    // result.ticket for the dialog.
                    if ("invited".equals(clusterTickets.get(0).getHasCovidSymptoms())) {
                        result.status = TicketResultEnum.COVID_SYMPTOMS;
                        covidCheck = false;
                    } else if (!(clusterTickets.get(0).getHasCovidSymptoms() == null || clusterTickets.get(0).getHasCovidSymptoms().equals("") || clusterTickets.get(0).getHasCovidSymptoms().equals("unknown"))) {
                        if (!clusterTickets.get(0).getHasCovidSymptoms().equals("no")) {
                            if (clusterTickets.get(0).getHasCovidSymptoms().equals("yes")) {
                                result.status = TicketResultEnum.COVID_SYMPTOMS;
                                covidCheck = false;
                            }
                        }
                    } else // unknown
                    {
                        result.status = TicketResultEnum.COVID_SYMPTOMS;
                        covidCheck = false;
                    }
                    if (!covidCheck) {
                        result.ticket = clusterTickets.get(0);
                        return result;
                    }
                }
                // Each ticket is judged like a single scan and gets its own TicketResult. Every
                // open ticket in the cluster is marked used and written back.
                for (OakTicket t : clusterTickets) {
                    TicketResult ticketResult = new TicketResult();
                    ticketResult.ticket = t;
                    ticketResult.barcode = result.barcode;
                    if (validTicketTemplateList.contains(ticketResult.ticket.getTicketTemplateId())) { // is dit ticket geldig voor dit event?
                        if (ticketResult.ticket.getStatus().equals("used"))
                            ticketResult.status = TicketResultEnum.USED;
                        else if (ticketResult.ticket.getStatus().equals("open")) {
                            ticketResult.ticket.setEntranceTime(new Date((new Date().getTime() + tsa.getLoggedInUser().getServerTimeDifference())));
                            ticketResult.ticket.setStatus("used");
                            ticketResult.ticket.setLastUpdatedOn(0);
                            tsa.getDatabase().getTicketDao().update(ticketResult.ticket);

                            ticketResult.status = TicketResultEnum.SUCCESS;
                        } else ticketResult.status = TicketResultEnum.UNKNOWN;
                    } else
                        ticketResult.status = TicketResultEnum.INVALIDTEMPLATE;
                    result.clusterTickets.add(ticketResult);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(TicketResult result) {
            if(result.status == TicketResultEnum.COVID_SYMPTOMS){
                ShowCovid19Message(result.ticket);
                setSearchingComplete();
                return;
            }
            // An empty list here comes from a cluster query with no tickets, which doInBackground
            // marked UNKNOWN.
            if (result.clusterTickets == null || result.clusterTickets.size() == 0) {
                setTicketUnknown(result);
                setSearchingComplete();
                return;
            }
            boolean allPositive = false, someUsed = false, allUsed = false;
            int usedCount = 0;
            // Only USED results are counted. Example with three tickets: 0 used is allPositive, 1
            // or 2 used is someUsed, and 3 used is allUsed.
            for (TicketResult t : result.clusterTickets) {
                if (t.status.equals(TicketResultEnum.USED))
                    usedCount++;
            }
            if (usedCount == 0)
                allPositive = true;
            else if (usedCount < result.clusterTickets.size())
                someUsed = true;
            else if (usedCount == result.clusterTickets.size())
                allUsed = true;

            if (allUsed) {
                // When every ticket was already used, the header shows the first ticket's entrance
                // time.
                setTicketUsed(result.clusterTickets.get(0));
                shouldResetHeader = 5000;
            } else if (someUsed) {
                // Builds a message that lists the template names of the already-used tickets, then
                // the names of the tickets admitted by this scan. It then shows the positive
                // header and the dialog, and the dialog holds the header until it is closed.
                String tempMessage = getString(R.string.scan_popup_some_invalid_message_top) + " \n";
                for (TicketResult tr : result.clusterTickets) {
                    if (tr.status.equals(TicketResultEnum.USED))
                        tempMessage += (validTemplateList.get(tr.ticket.getTicketTemplateId())).getName() + " \n";
                }
                tempMessage += "\n" + getString(R.string.scan_popup_some_invalid_message_second) + " \n";
                for (TicketResult tr : result.clusterTickets) {
                    if (tr.status.equals(TicketResultEnum.SUCCESS))
                        tempMessage += (validTemplateList.get(tr.ticket.getTicketTemplateId())).getName() + " \n";
                }
                setTicketPositive(result.clusterTickets.get(0));
                showSomeInvalidTicketsDialog(tempMessage);
            } else if (allPositive) {
                // The positive header shows the first ticket's name and template.
                setTicketPositive(result.clusterTickets.get(0));
                shouldResetHeader = 5000;
            }
            setSearchingComplete();
        }
    }

    /**
     * Carries one validation outcome from doInBackground to onPostExecute. For cluster scans,
     * clusterTickets holds one result per ticket, and ticket is set only in the covid case.
     */
    private class TicketResult {
        public OakTicket ticket;
        public List<TicketResult> clusterTickets;
        public String barcode;
        public TicketResultEnum status;
    }

    /**
     * Selects which header, sound and follow-up each validation outcome gets.
     */
    private enum TicketResultEnum {
        SUCCESS, INVALIDTEMPLATE, UNKNOWN, USED, COVID_SYMPTOMS;
    }
}
