// Stand-in for the pay SDK's activity helper: opens the phone's contact picker for a result.
package com.talnero.paysdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

public class ActivityHelper {
    public static void openAddressBook(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
    }
}
