/*
 * Builds one screen that joins a country calling code and a phone number into a WhatsApp send link
 * and opens it. The code comes from a spinner backed by two parallel string arrays, one of labels
 * and one of numeric values, and the chosen index is saved in the default SharedPreferences so the
 * next launch preselects it. A checkbox unlocks a text field for typing the code by hand. The
 * shared field code carries the resolved value from the spinner, checkbox and send listeners to
 * the link. A bottom navigation bar, a back-key dialog and a rating popup built once in onCreate
 * lead to store pages, sharing and a feedback email, with Firebase Analytics events logged along
 * the way, while a banner ad follows the activity's pause and resume.
 */
package com.belralix.wunsaved;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {

    Button sendButton;
    EditText editNumber, editCode;
    AdView adView1;
    CheckBox checkBoxCode;
    PopupWindow popupWindow;
    Spinner spinnerCountryCode;
    /**
     * Labels shown in the spinner, paired by index with cntCodeValues. The spinner position
     * indexes both arrays, so they must keep the same length and order.
     */
    String cntCodes[];
    String cntCodeValues[];
    /**
     * Last resolved country code, written by the spinner listener, by unchecking the box, or by a
     * send with the box checked, and read when the link is built. It stays 0 until one of these
     * succeeds.
     */
    int code;
    private FirebaseAnalytics mFirebaseAnalytics;


    //################### SHOW BANNER ADDS #######################

    //Set below flag false for testing adds (uses the test ad unit)
    boolean SHOW_ADS = true;
    /**
     * Unit id used when SHOW_ADS is true; TESTID is used otherwise, as chosen in onCreate.
     */
    String ADID = "ca-app-pub-0000000000000000/0000000000";
    String TESTID = "ca-app-pub-3940256099942544/6300978111";


    /**
     * Preference key that stores the spinner index, not the numeric code, so restoring depends on
     * the arrays keeping their order.
     */
    final String COUNTRY_CODE_FLAG = "COUNTRY_CODE_FLAG";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_main);


        //For Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setTitle("☁ WUnsaved for Whatsapp");      //Customizing Application name
        }


        editCode = findViewById(R.id.edit_code);
        checkBoxCode = findViewById(R.id.checkbox_editcode);

        //country codes and spinner stuff
        spinnerCountryCode = findViewById(R.id.spinner_country_code);
        cntCodes = getResources().getStringArray(R.array.ary_country_codes);
        cntCodeValues = getResources().getStringArray(R.array.ary_country_codes_values);
        // The adapter shows only the label strings; the numeric value for a row is looked up by
        // position in cntCodeValues.
        ArrayAdapter<String> spinnerCountryCodeAdapter = new ArrayAdapter<String>(this, R.layout.myspinner_item_2, cntCodes);
        spinnerCountryCode.setAdapter(spinnerCountryCodeAdapter);
        spinnerCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // parseInt turns the value string into an int, so "044" becomes 44 and "+44"
                    // becomes 44. A value that does not parse skips the rest of this block,
                    // leaving code, the field and the saved index unchanged.
                    code = Integer.parseInt(cntCodeValues[position]);
                    editCode.setText("" + code);
                    editCode.setEnabled(false);
                    checkBoxCode.setChecked(false);                //once the user selects a value from the spinner, uncheck the flag edit
                    // Selection events caused by setSelection during startup also pass through
                    // here, so restoring an index writes it back again.
                    saveMostUsedCodeIndex(position);                //Remember the selected code
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        editNumber = findViewById(R.id.edit_number);

        // if user wants to edit the code then only allow him:
        checkBoxCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking only unlocks the field; it keeps the spinner's code until the user
                // types over it.
                if (isChecked) {
                    editCode.setEnabled(true);
                } else {
                    editCode.setEnabled(false);
                    try {
                        // Unchecking discards any typed code and reverts to the spinner's value.
                        // With no selection, the position is -1, so the array access throws and
                        // the catch shows the message and logs the event.
                        code = Integer.parseInt(cntCodeValues[spinnerCountryCode.getSelectedItemPosition()]);
                        editCode.setText("" + code);
                    } catch (Exception e) {
                        showOkMessage(e.getMessage());

                        Bundle bundle = new Bundle();
                        bundle.putString("full_text", "");
                        mFirebaseAnalytics.logEvent("MANUAL_UNCHECKED_EXCEPTION", bundle);
                    }
                }
            }
        });


        // -1 marks that nothing was saved yet; saved values are spinner positions and so are never
        // negative.
        int defVal = -1;
        int actualVal = PreferenceManager.getDefaultSharedPreferences(this).getInt(COUNTRY_CODE_FLAG, defVal);

        try {
            if (actualVal != defVal) {
                spinnerCountryCode.setSelection(actualVal);       //Set saved code

                Bundle bundle = new Bundle();
                bundle.putString("full_text", "");
                mFirebaseAnalytics.logEvent("USING_SAVED_CODE", bundle);
            } else {
                spinnerCountryCode.setSelection(0);
            }
        } catch (Exception e) {
            // Any failure while restoring shows the message and falls back to the first entry.
            showOkMessage(e.getMessage());
            spinnerCountryCode.setSelection(0);
        }


        sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A typed code overrides the spinner for this send, and code keeps it until the
                // spinner or checkbox changes it again.
                if (checkBoxCode.isChecked()) {               //if user allows him to edit the code
                    // Empty or unparsable manual text shows a message and aborts the send, so the
                    // previous code is not used.
                    if (editCode.getText().toString().equals("") || editCode.getText().toString() == null) {
                        showOkMessage("Manual country code is empty or null.");
                        return;
                    } else {
                        try {
                            // Only plain digits with an optional sign parse, so "1" passes while
                            // "1-684" goes to the catch and aborts the send.
                            code = Integer.parseInt(editCode.getText().toString());
                        } catch (NumberFormatException e) {
                            showOkMessage(e.getMessage());
                            return;
                        }
                    }
                }
                // The number is only checked for emptiness; its text goes into the URL exactly as
                // typed, spaces and symbols included.
                if (editNumber.getText().toString().equals("") || editNumber.getText().toString() == null) {
                    showOkMessage("Empty mobile number..");
                } else {
                    // Digits of code are written directly before the number, so code 44 and number
                    // 7700900123 give phone=447700900123. The view intent opens it in whichever
                    // app handles that URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + code + editNumber.getText()));
                    startActivity(intent);

                    // ANALYTICS ************************************************
                    Bundle bundle = new Bundle();
                    bundle.putString("full_text", "");
                    mFirebaseAnalytics.logEvent("PURPOSE_SERVED", bundle);
                    // ANALYTICS ************************************************

                }

            }
        });       //Send Button

        // The ad view is created in code, given a medium-rectangle size and a unit id before
        // loadAd, and placed in the main_ad_layout container.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView1 = new AdView(this);
        adView1.setAdSize(AdSize.MEDIUM_RECTANGLE);
        if (SHOW_ADS)
            adView1.setAdUnitId(ADID);
        else
            adView1.setAdUnitId(TESTID);
        LinearLayout layout = findViewById(R.id.main_ad_layout);
        layout.addView(adView1);
        adView1.loadAd(adRequest);        //Banner AdMob


        // Each branch returns true so that the tapped item is shown as selected.
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem item) {

                if (item.getItemId() == R.id.navigation_others) {
                    showSamePublisherApps();
                } else if (item.getItemId() == R.id.navigation_share) {
                    Intent sharingFunc = new Intent(Intent.ACTION_SEND);
                    sharingFunc.setType("text/plain");
                    sharingFunc.putExtra(Intent.EXTRA_SUBJECT, "Sharing " + getResources().getString(R.string.app_name));
                    // The shared text is the store page link, built from this app's package name.
                    sharingFunc.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                    startActivity(Intent.createChooser(sharingFunc, "Sharing " + getResources().getString(R.string.app_name)));
                } else if (item.getItemId() == R.id.navigation_rate) {

                    // ANALYTICS ************************************************
                    Bundle bundle = new Bundle();
                    bundle.putString("full_text", "");
                    mFirebaseAnalytics.logEvent("RATING_FROM_BOTTOMNAV", bundle);
                    // ANALYTICS ************************************************

                    rateMyApp();
                }

                return true;
            }
        });

        // The popup must exist before rateMyApp or onBackPressed run, since both use popupWindow
        // directly.
        initializeRating();

    }


    @Override
    protected void onPause() {
        // Exceptions from the ad view are swallowed so that super.onPause still runs.
        try {
            adView1.pause();
        } catch (Exception e) {

        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();

        try {
            adView1.resume();
        } catch (Exception e) {

        }
    }


    /**
     * commit writes at once on the calling thread and returns a success flag, which is not checked
     * here.
     */
    void saveMostUsedCodeIndex(int cindex) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putInt(COUNTRY_CODE_FLAG, cindex);
        preferenceEditor.commit();
    }

    /**
     * Shows a simple dialog; the OK listener does nothing because the dialog already closes when
     * the button is pressed.
     */
    void showOkMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    void initializeRating() {
        final View myView = getLayoutInflater().inflate(R.layout.popup, null);
        // The view is inflated without a parent, so its size comes from the WRAP_CONTENT values
        // given here. The popup is created focusable.
        popupWindow = new PopupWindow(myView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        Button button = myView.findViewById(R.id.ratingFeeedbackButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEmail();
                popupWindow.dismiss();
            }
        });

        button = myView.findViewById(R.id.ratingRateButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tries the store app through the market scheme first and falls back to the web
                // store page if no activity takes it. The flags keep the store out of this task's
                // history.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                    // ANALYTICS ************************************************
                    Bundle bundle = new Bundle();
                    bundle.putString("full_text", "");
                    mFirebaseAnalytics.logEvent("MY_RATING_WENT_PLAYSTORE", bundle);
                    // ANALYTICS ************************************************
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                popupWindow.dismiss();
            }
        });

        //rating stuff
        RatingBar simpleRatingBar = myView.findViewById(R.id.ratingBar);
        // This is the same Rate button found above, given its label before any rating is chosen.
        Button ratingRateButton = myView.findViewById(R.id.ratingRateButton);
        ratingRateButton.setText("RATE 5-STAR");
        simpleRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Ratings up to 4 (for example 3.5, 4.0, or 0) show the feedback button and
                // relabel Rate. Only ratings above 4, such as 4.5 or 5.0, hide feedback. Both
                // buttons keep their click actions either way.
                if (rating <= 4) {
                    myView.findViewById(R.id.ratingFeeedbackButton).setVisibility(View.VISIBLE);
                    ((Button) myView.findViewById(R.id.ratingRateButton)).setText("Rate Anyway..");
                } else {
                    myView.findViewById(R.id.ratingFeeedbackButton).setVisibility(View.GONE);
                    ((Button) myView.findViewById(R.id.ratingRateButton)).setText("RATE & CLOSE");
                }
            }
        });

    }


    void rateMyApp() {
        // Posting to the layout's queue delays showAtLocation until the view is attached and laid
        // out, because a popup needs a window token from its anchor.
        final ConstraintLayout mainLayout = findViewById(R.id.container);
        mainLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
            }
        });
    }


    void showEmail() {

        // If the package lookup fails, the subject simply has no version after the colon.
        String versionName = "";
        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String app_feedback = getResources().getString(R.string.app_name) + " : " + versionName + " Feedback";
        Intent feedbackFunc = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses, here the single app_email string.
        String[] recipients = {getResources().getString(R.string.app_email)};
        feedbackFunc.setType("text/html");
        feedbackFunc.putExtra(Intent.EXTRA_EMAIL, recipients);
        feedbackFunc.putExtra(Intent.EXTRA_SUBJECT, app_feedback);
        feedbackFunc.putExtra(Intent.EXTRA_TEXT, "Write Something Here...");

        try {
            // The chooser lists the apps that accept this send intent; any failure to start it is
            // shown in a dialog.
            startActivity(Intent.createChooser(feedbackFunc, "Send Email"));
        } catch (Exception e) {
            showOkMessage(e.getMessage());
        }

    }


    void showSamePublisherApps() {

        //open search result for your publisher account in search term
        Uri uri = Uri.parse("market://search?q=pub:samplepublisher");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            // Uses the same market-scheme-then-web fallback as the rate button. If the web page
            // also fails, the user sees a message and an exception event is logged.
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            System.out.println(e.getMessage());
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:samplepublisher")));
            }
            catch (Exception ex)
            {
                showOkMessage("Error: " + ex.getMessage());
                ex.getStackTrace();

                Bundle bundle = new Bundle();
                bundle.putString("full_text", "");
                mFirebaseAnalytics.logEvent("OTHER_APPS_EXCEPTION", bundle);
            }
        }

        // This event is logged after every attempt, including one where both store links failed.
        Bundle bundle = new Bundle();
        bundle.putString("full_text", "");
        mFirebaseAnalytics.logEvent("OTHER_APPS_FROM_PUBLISHER", bundle);

    }

    /**
     * Back first closes the rating popup, if it is open, then asks whether to rate. YES opens the
     * popup and keeps the activity; NO runs the inherited back handling.
     */
    public void onBackPressed() {
        popupWindow.dismiss();
        System.out.println("******************** Backkey press");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Would you like to RATE now?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("full_text", "");
                mFirebaseAnalytics.logEvent("RATING_FROM_BACKKEY", bundle);

                rateMyApp();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // MainActivity.super is needed because the call sits inside an anonymous listener,
                // and a plain super would refer to that listener's superclass.
                MainActivity.super.onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
