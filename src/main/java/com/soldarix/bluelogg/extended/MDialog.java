/*
 * Static helpers that build the app's dialogs: the about screen, the third-party license text, the
 * exit confirmation and the missing-Bluetooth notice. Most of them use the same style, with no
 * title bar, a transparent window background and no closing by tapping outside; getDialog packages
 * that setup for reuse. showAbout and showThirdParty show their dialog themselves, while
 * ExitApplication and BluetoothAdapterNotFound return theirs for the caller to show.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.logger.LogManager;

public class MDialog {

    /**
     * Returns false on every path. If the package lookup or a view update throws, the method
     * returns before show and no dialog appears. The log button casts context to Activity, so the
     * context must be an Activity or that click throws.
     */
    public static boolean showAbout(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = dialog.findViewById(R.id.dlg_title);
        title.setText(R.string.about);
        ImageView icon = dialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_about);

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_log_dlg).setOnClickListener(v -> LogManager.uiDlgOptions((Activity) context));
        dialog.findViewById(R.id.btn_third_part).setOnClickListener(v -> showThirdParty(context));
        dialog.findViewById(R.id.btn_native_libs).setOnClickListener(v -> {
            Intent intent = new Intent(context, OssLicensesMenuActivity.class);
            context.startActivity(intent);
        });

        try {
            final TextView version = (TextView) dialog.findViewById(R.id.lbl_version);
            final TextView copyright = (TextView) dialog.findViewById(R.id.lbl_copyright);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version.setText(info.versionName);
            String msg = context.getResources().getString(R.string.copyright) + " " + context.getResources().getString(R.string.company) + ". \r\n" +
                    context.getResources().getString(R.string.rights);
            copyright.setText(msg);

        } catch (Exception ex) {
            return false;
        }
        dialog.show();
        return false;
    }

    public static void showThirdParty(Context context) {
        // Uses the full-screen theme and only wires the cancel button. The license text is set
        // directly rather than loaded from resources.
        final Dialog dialog = new Dialog(context, R.style.MyThemeCompat_FullScreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about_licenses);
        TextView content = dialog.findViewById(R.id.lbl_content);
        content.setText("## achartengine-1.2.0 ##\n\nCopyright (C) 2009 - 2013 SC 4ViewSoft SRL\n  \nLicensed under the Apache License, Version 2.0 (the \"License\") you may not use this file except in compliance with the License. You may obtain a copy of the License at\n  \n     http://www.apache.org/licenses/LICENSE-2.0\n  \nUnless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License.");
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Returned without being shown, so the caller decides when to show it. "Yes" dismisses the
     * dialog before calling closeApp on the Main activity.
     */
    public static Dialog ExitApplication(final Main caller) {
        final Dialog warning = new Dialog(caller);
        warning.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warning.setCanceledOnTouchOutside(false);
        warning.setContentView(R.layout.dialog_yes_no);
        if (warning.getWindow() != null) {
            warning.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = warning.findViewById(R.id.dlg_title);
        title.setText(R.string.closing_app);
        ImageView icon = warning.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_exit);
        TextView message = warning.findViewById(R.id.message);
        message.setText(R.string.closing_app_message);

        warning.findViewById(R.id.btn_no).setOnClickListener(v -> warning.dismiss());
        warning.findViewById(R.id.btn_close_dlg).setOnClickListener(l -> warning.dismiss());
        warning.findViewById(R.id.btn_yes).setOnClickListener(v -> {
            warning.dismiss();
            caller.closeApp();
        });
        return warning;
    }

    /**
     * "OK" is the only exit shown: "No" and the close icon are hidden. OK dismisses the dialog and
     * finishes the caller activity. Back still cancels through getDialog's listener, but that does
     * not finish the activity.
     */
    public static Dialog BluetoothAdapterNotFound(final Activity caller) {
        final Dialog warning = getDialog(caller, R.layout.dialog_yes_no, R.drawable.ic_warning, R.string.bluetooth_not_found);
        TextView message = warning.findViewById(R.id.message);
        message.setText(R.string.bluetooth_not_found_dlg);
        warning.findViewById(R.id.btn_no).setVisibility(View.GONE);
        warning.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
        Button yes = warning.findViewById(R.id.btn_yes);
        yes.setText(R.string.ok);
        yes.setOnClickListener(v -> {
            warning.dismiss();
            caller.finish();
        });
        return warning;
    }

    /**
     * Title and icon are resource ids. The layout must contain dlg_title and dlg_icon views, or
     * findViewById returns null and the next call throws. Cancelling, for example with back,
     * dismisses the dialog.
     */
    private static Dialog getDialog(final Activity caller, int layout, int icon, int title) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView dialogTitle = dialog.findViewById(R.id.dlg_title);
        dialogTitle.setText(title);
        ImageView title_icon = dialog.findViewById(R.id.dlg_icon);
        title_icon.setImageResource(icon);
        dialog.setOnCancelListener(dialog1 -> dialog.dismiss());
        return dialog;
    }


}
