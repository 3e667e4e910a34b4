/*
 * Robolectric tests drive MainActivity through its real lifecycle and check its views, stored
 * preference, launched intents, dialogs, rating popup and banner ad. start() builds the activity
 * and drains the main looper, and click() and idle() follow the same pattern so posted work has
 * run before each assertion. A shadow on FirebaseAnalytics copies every logged event name into a
 * static list that is cleared before each test, which lets tests compare the exact sequence of
 * events. handled() registers a resolver for one link and makes unresolved links throw, which is
 * how tests reach the fallback and error paths. Every test calls start() before it touches
 * activity or controller.
 */
package com.belralix.wunsaved;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * instrumentedPackages makes Robolectric instrument the analytics library's classes so the shadow
 * can intercept them, because classes outside the instrumented set are not shadowed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class MainActivityTest {

    /** Notes each event name, then lets the real FirebaseAnalytics log it. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static because Robolectric creates a shadow per FirebaseAnalytics instance, so the list
         * would otherwise outlive each test; clearEvents() empties it.
         */
        static final List<String> events = new ArrayList<>();
        /**
         * Robolectric injects the FirebaseAnalytics instance this shadow stands behind.
         */
        @RealObject FirebaseAnalytics real;

        /**
         * The name is recorded before forwarding, so it stays in the list even if the real call
         * throws.
         */
        @Implementation
        protected void logEvent(String name, Bundle params) {
            events.add(name);
            // The @Direct reflector calls the class's own logEvent and skips the shadow; calling
            // real.logEvent would re-enter this method and recurse.
            reflector(AnalyticsReflector.class, real).logEvent(name, params);
        }
    }

    /**
     * Declares the FirebaseAnalytics method that the reflector reaches on the real object.
     */
    @ForType(FirebaseAnalytics.class)
    interface AnalyticsReflector {
        @Direct
        void logEvent(String name, Bundle params);
    }

    /**
     * Both fields are null until start() runs.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void clearEvents() {
        RecordingAnalytics.events.clear();
    }

    void start() {
        // setup() runs create, start, postCreate and resume and makes the activity visible, so
        // listeners set up during creation are already in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper, such as spinner selection callbacks and
        // dialog work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        // Clicks go through the view's own listener, and idle() then lets any posted follow-up
        // work finish.
        activity.findViewById(id).performClick();
        idle();
    }

    Intent nextStarted() {
        // Returns the oldest started intent not yet read and removes it, or null when none is
        // left, so repeated calls see successive launches.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String shownMessage() {
        // Reads the message of the most recent dialog and throws if no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets an app handle the link, and makes links that no app handles fail as on a device. */
    void handled(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        // The resolver matches only ACTION_VIEW with exactly this data, so other links stay
        // unhandled.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
        // With checking on, startActivity throws ActivityNotFoundException for any intent that has
        // no resolver.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void startShowsTheScreen() {
        start();
        assertEquals("☁ WUnsaved for Whatsapp", activity.getSupportActionBar().getTitle());
        String[] names = activity.getResources().getStringArray(R.array.ary_country_codes);
        // The spinner lists every entry of the country array, and the first entry, which maps to
        // 91, is selected by default.
        assertEquals(names.length, activity.spinnerCountryCode.getAdapter().getCount());
        assertEquals(names[0], activity.spinnerCountryCode.getSelectedItem());
        assertEquals("91", activity.editCode.getText().toString());
        assertFalse(activity.editCode.isEnabled());
        assertFalse(activity.checkBoxCode.isChecked());
        assertTrue(activity.editNumber.isShown());
        assertTrue(activity.sendButton.isShown());
        assertTrue(activity.findViewById(R.id.navigation_others).isShown());
        assertTrue(activity.findViewById(R.id.navigation_share).isShown());
        assertTrue(activity.findViewById(R.id.navigation_rate).isShown());
    }

    @Test
    public void pickingACountrySetsItsCodeAndStoresThePosition() {
        start();
        activity.checkBoxCode.setChecked(true);
        // The checkbox is ticked first to show that picking a country unticks it and disables the
        // manual field again.
        activity.spinnerCountryCode.setSelection(2);
        // The selection listener is posted, so the code and preference change only after the
        // looper idles.
        idle();
        assertEquals(44, activity.code);
        assertEquals("44", activity.editCode.getText().toString());
        assertFalse(activity.editCode.isEnabled());
        assertFalse(activity.checkBoxCode.isChecked());
        // A default of -1 tells a missing key apart from a stored position.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("COUNTRY_CODE_FLAG", -1));
    }

    @Test
    public void manualBoxEnablesTheCodeAndUncheckingPutsTheSpinnersCodeBack() {
        start();
        activity.checkBoxCode.setChecked(true);
        assertTrue(activity.editCode.isEnabled());
        // The typed 7 is discarded: unticking restores 91 from the spinner's selected country.
        activity.editCode.setText("7");
        activity.checkBoxCode.setChecked(false);
        assertFalse(activity.editCode.isEnabled());
        assertEquals("91", activity.editCode.getText().toString());
        assertEquals(91, activity.code);
    }

    @Test
    public void uncheckingWithNoCodeForTheSelectionShowsTheError() {
        start();
        activity.checkBoxCode.setChecked(true);
        // An empty code array makes the lookup for the current selection fail, which should bring
        // up an error dialog and log one event.
        activity.cntCodeValues = new String[0];
        activity.checkBoxCode.setChecked(false);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("MANUAL_UNCHECKED_EXCEPTION"), RecordingAnalytics.events);
    }

    @Test
    public void sendOpensTheChatLinkOfCodeAndNumber() {
        start();
        activity.editNumber.setText("9876543210");
        click(R.id.button_send);
        Intent chat = nextStarted();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The link joins the code and the number, so 91 and 9876543210 give phone=919876543210.
        assertEquals("https://api.whatsapp.com/send?phone=919876543210", chat.getDataString());
        assertEquals(Arrays.asList("PURPOSE_SERVED"), RecordingAnalytics.events);

        activity.checkBoxCode.setChecked(true);
        // With the box ticked, the typed 1 replaces the spinner's code, giving phone=19876543210.
        activity.editCode.setText("1");
        click(R.id.button_send);
        assertEquals("https://api.whatsapp.com/send?phone=19876543210", nextStarted().getDataString());
    }

    @Test
    public void sendWithoutNumberOrManualCodeSendsNothing() {
        start();
        click(R.id.button_send);
        // An empty number stops the send with a dialog and nothing is started.
        assertEquals("Empty mobile number..", shownMessage());
        assertNull(nextStarted());

        activity.editNumber.setText("9876543210");
        activity.checkBoxCode.setChecked(true);
        activity.editCode.setText("");
        click(R.id.button_send);
        // A ticked box with an empty code is rejected before any link is built.
        assertEquals("Manual country code is empty or null.", shownMessage());
        assertNull(nextStarted());

        // A leading space is not trimmed: the code is rejected and the message quotes the raw
        // text.
        activity.editCode.setText(" 91");
        click(R.id.button_send);
        assertTrue(shownMessage().contains("\" 91\""));
        assertNull(nextStarted());
        // None of the three rejected sends logs an event.
        assertTrue(RecordingAnalytics.events.isEmpty());
    }

    @Test
    public void nextStartSelectsTheStoredPosition() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("COUNTRY_CODE_FLAG", 3).commit();
        start();
        assertEquals(3, activity.spinnerCountryCode.getSelectedItemPosition());
        // Position 3 maps to code 49, and restoring it logs USING_SAVED_CODE.
        assertEquals("49", activity.editCode.getText().toString());
        assertEquals(Arrays.asList("USING_SAVED_CODE"), RecordingAnalytics.events);
    }

    @Test
    public void otherAppsOpensThePublishersStoreSearch() {
        start();
        click(R.id.navigation_others);
        // The store app's market search link is tried first.
        assertEquals("market://search?q=pub:samplepublisher", nextStarted().getDataString());
        assertEquals(Arrays.asList("OTHER_APPS_FROM_PUBLISHER"), RecordingAnalytics.events);
    }

    @Test
    public void otherAppsFallsBackToTheWebStoreThenToAnError() {
        start();
        // The market link has no resolver and now throws, so the web search link is opened
        // instead.
        handled("http://play.google.com/store/search?q=pub:samplepublisher");
        click(R.id.navigation_others);
        assertEquals("http://play.google.com/store/search?q=pub:samplepublisher", nextStarted().getDataString());

        // Once the browser resolver is removed, neither link resolves, so an error dialog appears
        // and nothing starts.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:samplepublisher")), "browser");
        click(R.id.navigation_others);
        assertTrue(shownMessage().startsWith("Error: "));
        assertNull(nextStarted());
        // Both clicks together log these three names in this order.
        assertEquals(Arrays.asList("OTHER_APPS_FROM_PUBLISHER", "OTHER_APPS_EXCEPTION", "OTHER_APPS_FROM_PUBLISHER"),
                RecordingAnalytics.events);
    }

    @Test
    public void shareOffersTheStoreLink() {
        start();
        click(R.id.navigation_share);
        // The share intent is wrapped in a chooser titled for the app.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Sharing WUnsaved", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.belralix.wunsaved",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateShowsThePopupWhoseButtonsFollowTheStars() {
        start();
        click(R.id.navigation_rate);
        assertTrue(activity.popupWindow.isShowing());
        View popup = activity.popupWindow.getContentView();
        RatingBar stars = popup.findViewById(R.id.ratingBar);
        TextView rate = popup.findViewById(R.id.ratingRateButton);
        View feedback = popup.findViewById(R.id.ratingFeeedbackButton);

        // At 4 stars the feedback button shows and the rate button asks to rate anyway; at 5 the
        // feedback button is hidden.
        stars.setRating(4);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals("Rate Anyway..", rate.getText().toString());
        stars.setRating(5);
        assertEquals(View.GONE, feedback.getVisibility());
        assertEquals("RATE & CLOSE", rate.getText().toString());

        // Rating opens the store's details page, closes the popup and logs after the bottom
        // navigation event.
        rate.performClick();
        assertEquals("market://details?id=com.belralix.wunsaved", nextStarted().getDataString());
        assertFalse(activity.popupWindow.isShowing());
        assertEquals(Arrays.asList("RATING_FROM_BOTTOMNAV", "MY_RATING_WENT_PLAYSTORE"), RecordingAnalytics.events);
    }

    @Test
    public void rateOpensTheWebStoreWhenNothingHandlesMarketLinks() {
        start();
        handled("http://play.google.com/store/apps/details?id=com.belralix.wunsaved");
        // rateMyApp() is called directly rather than from the bottom navigation, so its event is
        // not checked here.
        activity.rateMyApp();
        idle();
        // The market link throws, so the web details link is opened and the popup still closes.
        activity.popupWindow.getContentView().findViewById(R.id.ratingRateButton).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.belralix.wunsaved", nextStarted().getDataString());
        assertFalse(activity.popupWindow.isShowing());
    }

    @Test
    public void feedbackSendsAnEmailToTheApp() {
        start();
        click(R.id.navigation_rate);
        // The feedback button starts an email chooser instead of a store link and closes the
        // popup.
        activity.popupWindow.getContentView().findViewById(R.id.ratingFeeedbackButton).performClick();
        Intent chooser = nextStarted();
        assertEquals("Send Email", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/html", email.getType());
        assertArrayEquals(new String[]{"feedback@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("WUnsaved : 1.0 Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(activity.popupWindow.isShowing());
    }

    @Test
    public void backAsksToRate() {
        start();
        activity.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you like to RATE now?",
                ((TextView) question.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Accepting shows the rating popup and the activity keeps running.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.popupWindow.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("RATING_FROM_BACKKEY"), RecordingAnalytics.events);

        // A second back press with the popup open closes it, and declining the latest question
        // dialog then finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.popupWindow.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerAdIsAddedLoadedAndFollowsTheScreen() {
        start();
        LinearLayout adLayout = activity.findViewById(R.id.main_ad_layout);
        // The banner is added in code as the first child of the ad layout.
        AdView ad = (AdView) adLayout.getChildAt(0);
        // AdView has no getters, so the test reads the size, unit id, loaded request and pause
        // flag from its private fields.
        assertSame(AdSize.MEDIUM_RECTANGLE, ReflectionHelpers.getField(ad, "adSize"));
        assertEquals(activity.ADID, ReflectionHelpers.getField(ad, "adUnitId"));
        assertNotNull(ReflectionHelpers.getField(ad, "loadedRequest"));
        // Pausing and resuming the activity is expected to pause and resume the banner as well.
        controller.pause();
        assertTrue(ReflectionHelpers.<Boolean>getField(ad, "paused"));
        controller.resume();
        assertFalse(ReflectionHelpers.<Boolean>getField(ad, "paused"));
    }
}
