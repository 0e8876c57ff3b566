/*
 * Robolectric tests for MainActivity's startup: the three tabs and their pages, the
 * privacy-consent dialog and its stored flag, the location explanation dialog, and the handling of
 * permission results. Dialogs are found through ShadowDialog and answered with their buttons, and
 * the main looper is drained after each answer so follow-up dialogs, toasts and finish calls can
 * be checked.
 */
package com.torlerel.climbpeakandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.torlerel.climbpeakandroid.ui.AltitudeFragment;
import com.torlerel.climbpeakandroid.ui.CompassFragment;
import com.torlerel.climbpeakandroid.ui.PunchInFragment;

import java.util.ArrayDeque;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The pair that the startup request must ask for, and that tests grant to skip it.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void setUp() throws Exception {
        // No consent is stored here, so each start shows the privacy dialog unless a test stores
        // consent first.
        TestSupport.resetSingletons();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fails unless the newest dialog is a showing androidx AlertDialog, the type whose buttons
     * click() expects.
     */
    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * The looper is drained after the click because what the button triggers, such as the next
     * dialog, a toast or finish, may be posted rather than run at once.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsThreeTabsWithTheirPagesAndThePrivacyDialog() {
        MainActivity activity = start();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        int[] titles = {R.string.tab_altitude, R.string.tab_compass, R.string.tab_punchin};
        Class<?>[] pages = {AltitudeFragment.class, CompassFragment.class, PunchInFragment.class};
        int[] pageViews = {R.id.altitude_gauge, R.id.compass_gauge_view, R.id.punchin_button};
        // Selecting each tab and draining the looper makes the pager create that page. The page is
        // then found by its "f" + position tag and checked for its class and a key view.
        for (int i = 0; i < 3; i++) {
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText());
            assertNotNull(tabs.getTabAt(i).getIcon());
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + i);
            assertTrue(pages[i].isInstance(page));
            assertNotNull(page.requireView().findViewById(pageViews[i]));
        }
        // The first two tab icons must differ in drawable state, so tabs do not share one icon.
        assertNotSame(tabs.getTabAt(0).getIcon().getConstantState(), tabs.getTabAt(1).getIcon().getConstantState());

        // The privacy dialog is recognised by a styled message containing the link text.
        assertNotNull(findTextView(latestDialog()));
    }

    @Test
    public void agreeingStoresConsentAndGoesOnToTheLocationStep() {
        MainActivity activity = start();
        AlertDialog privacy = latestDialog();
        click(privacy, AlertDialog.BUTTON_POSITIVE);

        // Agreeing saves privacy_agreed in the "privacy_prefs" file. The next dialog shown is a
        // new one, the location explanation, and the activity stays open.
        assertTrue(activity.isPrivacyAgreed());
        assertTrue(activity.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false));
        AlertDialog explanation = latestDialog();
        assertNotSame(privacy, explanation);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disagreeingToastsAndCloses() {
        MainActivity activity = start();
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);

        // Refusing shows the required-agreement toast, finishes the activity, and saves nothing,
        // so the next start asks again.
        assertEquals(activity.getString(R.string.privacy_agreement_required), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false));
    }

    @Test
    public void privacyLinkOpensThePrivacyPage() {
        MainActivity activity = start();
        TextView message = findTextView(latestDialog());
        Spanned text = (Spanned) message.getText();
        // The message must hold exactly one clickable span, and it must cover exactly the link
        // text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals(activity.getString(R.string.privacy_agreement_link),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        // Clicking the span starts an ACTION_VIEW intent for the privacy URL string.
        links[0].onClick(message);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.privacy_agreement_url)), opened.getData());
    }

    /**
     * Breadth-first search through the dialog's view tree for a TextView with styled text that
     * contains the link label. It throws when none is found, so a missing link fails the test
     * instead of returning null.
     */
    private static TextView findTextView(AlertDialog dialog) {
        ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                    && ((TextView) view).getText().toString().contains(
                    dialog.getContext().getString(R.string.privacy_agreement_link))) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("privacy text not found");
    }

    @Test
    public void laterStartWithConsentSkipsThePrivacyDialog() {
        // With consent stored and both permissions granted, startup shows no dialog at all.
        TestSupport.storeConsent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity activity = start();

        assertTrue(activity.isPrivacyAgreed());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void locationExplanationConfirmAsksForFineAndCoarseLocation() {
        TestSupport.storeConsent();
        MainActivity activity = start();
        // Confirming the explanation requests both permissions with request code 1001, and the
        // activity keeps running.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void locationExplanationRejectToastsAndCloses() {
        TestSupport.storeConsent();
        MainActivity activity = start();
        // Rejecting the explanation toasts, finishes the activity, and never requests a
        // permission.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);

        assertEquals(activity.getString(R.string.location_permission_required), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionResultsWarnWhenDeniedOrWhenTheLocationSwitchIsOff() {
        TestSupport.storeConsent();
        MainActivity activity = start();
        // One denied entry in the results is enough for the required-permission toast, even when
        // fine location was granted.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

        activity.onRequestPermissionsResult(1001, LOCATION, denied);
        assertEquals(activity.getString(R.string.location_permission_required), ShadowToast.getTextOfLatestToast());

        // Toasts are reset between cases so a null result really means no toast was shown this
        // time.
        ShadowToast.reset();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Permissions are granted but both providers are off, so the result handling toasts that
        // location failed.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1001, LOCATION, granted);
        assertEquals(activity.getString(R.string.error_location_failed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, a granted result toasts nothing and keeps the activity open.
        activity.onRequestPermissionsResult(1001, LOCATION, granted);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
