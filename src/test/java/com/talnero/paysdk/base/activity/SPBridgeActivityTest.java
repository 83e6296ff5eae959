/*
 * Robolectric tests of SPBridgeActivity's openAddressBook bridge. A host activity launches it with
 * a callback; it starts a contact pick, reads the picked contact from the Contacts7 provider,
 * hands a JSON object (or null) to the callback and then finishes. setUp registers the provider
 * and drives the launch up to the pick intent, which each test answers.
 */
package com.talnero.paysdk.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPBridgeActivityTest {
    /** The phone's contacts: contact 7 "Asha" with one number. */
    public static class Contacts7 extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.NUMBER});
                if ("7".equals(args[0])) phones.addRow(new Object[]{"+91 98765-43210"});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME});
            contact.addRow(new Object[]{uri.getLastPathSegment(), "Asha"});
            return contact;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Every value the bridge passes to its callback, in order.
     */
    private final List<Object> results = new ArrayList<>();
    private SPBridgeActivity bridge;
    private Intent picker;

    @Before
    public void openAddressBook() {
        Robolectric.setupContentProvider(Contacts7.class, ContactsContract.AUTHORITY);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The callback adds into results, so a test can count how many answers came back.
        SPBridgeActivity.launch(host, "openAddressBook", "{}", results::add);
        // The bridge is built from the intent the host started, so it runs with the method name
        // and arguments that launch put in.
        bridge = Robolectric.buildActivity(SPBridgeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(bridge).getNextStartedActivityForResult();
        picker = started.intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Contacts.CONTENT_URI, picker.getData());
    }

    private JSONObject pick(String contactId) {
        // The contact loader is an AsyncTask; running it inline makes the result ready once the
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the contact loader runs at once
        // Answers the pick with the contact URI for the given id, as the contacts app would.
        shadowOf(bridge).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, contactId)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.isFinishing());
        return (JSONObject) results.get(0);
    }

    @Test
    public void pickedContactGivesNameAndFormattedNumber() throws Exception {
        JSONObject contact = pick("7");
        assertEquals("Asha", contact.getString("userName"));
        // "+91 98765-43210" becomes "9876543210": the country code, spaces and dash are removed.
        assertEquals("9876543210", contact.getString("userNumber"));
    }

    @Test
    public void contactWithoutNumberGivesNameOnly() throws Exception {
        JSONObject contact = pick("8");
        assertEquals("Asha", contact.getString("userName"));
        // With no phone row the key is left out, not set to an empty value.
        assertFalse(contact.has("userNumber"));
    }

    @Test
    public void noPickGivesNull() {
        shadowOf(bridge).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Cancelling gives exactly one callback, and its value is null.
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertTrue(bridge.isFinishing());
    }
}
