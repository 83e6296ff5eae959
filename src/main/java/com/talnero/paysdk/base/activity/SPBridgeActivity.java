/*
 * Connects a caller to a system screen and back. launch stores the caller's callback in a static
 * SparseArray under an id, then starts this activity with that id, a portal name and params as
 * extras. onCreate reads the extras and dispatches on the portal. For "openAddressBook" it opens
 * the address book with request code 1. The picked contact's URI returns through onActivityResult
 * and is loaded with a CursorLoader. The contact's name and first phone number go into a
 * JSONObject for the callback, which is removed once it fires, and the activity then finishes.
 */
package com.talnero.paysdk.base.activity;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.talnero.paysdk.utils.ActivityHelper;
import com.talnero.paysdk.utils.PhoneFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class SPBridgeActivity extends BaseActivity{

    private String             portal;
    private String             params;
    /**
     * Static so the callback outlives the launching call and the new instance can find it by id.
     * Entries are removed only when a result is delivered.
     */
    private static SparseArray<ResultCallback> listeners = new SparseArray<>();
    /**
     * Key of this instance's callback in listeners. It is 0 when the intent carries no id.
     */
    private int                listenerId;

    /**
     * The callback is stored before startActivity, so it is already registered when the new
     * instance reads its id.
     */
    public static void launch(FragmentActivity act, String portal,String params, ResultCallback callback) {
        Intent intent = new Intent(act, SPBridgeActivity.class);
        // Milliseconds since boot, cast to int, which keeps the low 32 bits.
        int listenerId = (int)SystemClock.elapsedRealtime();
        listeners.put(listenerId,callback);
        intent.putExtra("portal",portal);
        intent.putExtra("params",params);
        intent.putExtra("listenerId",listenerId);
        act.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before dispatchPortal, which switches on the portal field.
        readIntentExtras();
        dispatchPortal();
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        portal = intent.getStringExtra("portal");
        params = intent.getStringExtra("params");
        listenerId = intent.getIntExtra("listenerId",0);
    }

    private void dispatchPortal(){
        // Only "openAddressBook" is handled. Any other portal value starts nothing, and the
        // activity stays open.
        switch (portal){
            case "openAddressBook":
                // Request code 1 is the value matched by case 1 in onActivityResult.
                ActivityHelper.openAddressBook(SPBridgeActivity.this,1);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1:
                handleContactResult(requestCode,resultCode,data,listenerId);
                break;
        }

    }


    /**
     * When no data is returned, the callback receives null. Otherwise the contact row at the
     * returned URI is loaded asynchronously, and the callback fires from the loader's
     * onLoadFinished.
     */
    private void handleContactResult(int requestCode, int resultCode, Intent data, int listenerId){
        if (data == null) {
            // The callback is looked up and then removed, so it fires at most once.
            if (listeners.get(listenerId) != null) {
                listeners.get(listenerId).onResult(null);
                listeners.remove(listenerId);
            }
            finish();
            return;
        }
        final Uri uri = data.getData();
        // Loader id 0. onCreateLoader builds a CursorLoader on the captured URI, and
        // onLoadFinished casts the result to Cursor.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public void onLoadFinished(Loader loader, Object o) {
                loadContact(loader, (Cursor) o);
            }

            @Override
            public Loader onCreateLoader(int i, Bundle bundle) {
                CursorLoader loader = new CursorLoader(SPBridgeActivity.this);
                loader.setUri(uri);
                return loader;
            }

            public void loadContact(Loader<Cursor> loader, Cursor data) {
                if (data != null) {
                    String phoneNum = null;
                    ContentResolver contentResolver = getContentResolver();
                    // Only the first row of the picked contact is read, for its display name and
                    // _ID.
                    data.moveToFirst();
                    String userName = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contactId = data.getString(data.getColumnIndex(ContactsContract.Contacts._ID));
                    // Phone data rows for that contact id. Only the first row's NUMBER is kept, so
                    // a contact with no phone leaves phoneNum null.
                    Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?"
                            , new String[]{contactId}, null);
                    if (phones != null) {
                        if (phones.moveToNext()) {
                            phoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        // This cursor comes from a direct query and is closed here. The loader's
                        // cursor is left to the loader.
                        phones.close();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName", userName);
                        // userNumber is added only for a non-empty number, formatted first.
                        // userName is always present, possibly null.
                        if (!TextUtils.isEmpty(phoneNum)) {
                            phoneNum = PhoneFormatter.format(phoneNum);
                            jsonObject.put("userNumber", phoneNum);
                        }
                        if (listeners.get(listenerId) != null) {
                            listeners.get(listenerId).onResult(jsonObject);
                            listeners.remove(listenerId);
                        }
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {

            }
        });
    }

    /**
     * Receives a JSONObject with userName and an optional userNumber, or null when the picker
     * returned no data.
     */
    public interface ResultCallback{
        void onResult(Object object);
    }
}
