/*
 * A dialog fragment that imitates a system permission prompt for the group named in its arguments.
 * It shows the platform's icon for that group, and on English-display locales the platform's
 * description. Allow and Deny both dismiss it and report true or false to the listener set with
 * setPermissionDialogListener. Callers must put PERM_GROUP_ARG_KEY in the arguments before showing
 * it.
 */
package com.belrato.hd.gold;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class PermissionDialogFragment extends DialogFragment {

    /**
     * Argument key whose value is a Manifest.permission_group name.
     */
    public static final String PERM_GROUP_ARG_KEY = "perm_group_arg_key";
    /**
     * Fragment tags that callers look up with findFragmentByTag so they can remove an earlier copy
     * before showing a new one.
     */
    public static final String GET_ACCOUNT_PERM_DIALOG = "get_account_perm_dialog";
    public static final String READ_PHONE_STATE_PERM_DIALOG = "read_phone_state__perm_dialog";
    private PermissionDialogListener permissionDialogListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.permission_dialog, container, false);
        String permGroupName;
        ImageView permissionIcon = v.findViewById(R.id.permissionIcon);
        try {
            // Only a locale whose language displays as "english" uses the platform description;
            // every other locale falls back to the bundled strings.
            String selectedLang = Locale.getDefault().getDisplayLanguage();
            permGroupName = getArguments().getString(PERM_GROUP_ARG_KEY);
            // Throws NameNotFoundException for an unknown group. The catch then leaves the icon
            // and text as inflated, but the buttons are still wired.
            PermissionGroupInfo permissionGroupInfo = getActivity().getPackageManager().getPermissionGroupInfo(permGroupName, PackageManager.GET_META_DATA);
            permissionIcon.setImageDrawable(permissionGroupInfo.loadIcon(getActivity().getPackageManager()));
            TextView permText = v.findViewById(R.id.permissionText);
            String permissionDescription = "";
            if (selectedLang != null && selectedLang.equalsIgnoreCase("english")) {
                CharSequence groupDescription = permissionGroupInfo.loadDescription(getActivity().getPackageManager());
                permissionDescription = groupDescription == null ? "" : groupDescription.toString();
            }
            // Also covers an English locale where the platform gives no or an empty description. Any
            // group other than PHONE gets the accounts text.
            if (permissionDescription.isEmpty()) {
                if (permGroupName.equalsIgnoreCase(Manifest.permission_group.PHONE)) {
                    permissionDescription = getString(R.string.read_phone_backup_perm_desc);
                } else {
                    permissionDescription = getString(R.string.get_accnts_backup_perm_desc);
                }
            }
            // The app name is bolded through Html.fromHtml, and any markup in the description is
            // interpreted as well.
            String sourceString = "Allow <b>" + getApplicationName(getActivity()) + "</b> to " + permissionDescription + "?";
            permText.setText(Html.fromHtml(sourceString));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        v.findViewById(R.id.allowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so a listener that opens the next dialog does not
                // stack it on this one.
                dismiss();
                if (permissionDialogListener != null) {
                    permissionDialogListener.onPermissionResult(true);
                }
            }
        });
        v.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (permissionDialogListener != null) {
                    permissionDialogListener.onPermissionResult(false);
                }
            }
        });
        // Not cancelable, so the dialog can only close through a button that reports an answer.
        setCancelable(false);

        return v;
    }

    public void setPermissionDialogListener(PermissionDialogListener pListener) {
        permissionDialogListener = pListener;
    }

    /**
     * Uses the label resource when labelRes is non-zero; otherwise it falls back to the
     * non-localized label.
     */
    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public interface PermissionDialogListener {
        public void onPermissionResult(boolean granted);
    }

    /**
     * Tells the task dialog's listener which of the two prompts produced an answer.
     */
    public enum PERM_TYPE {
        GET_ACC_PERM,
        READ_PHONE_PERM
    }
}
