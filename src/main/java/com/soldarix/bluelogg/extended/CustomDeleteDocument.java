/*
 * Contract for picking several documents that adds read and write URI permission grant flags to
 * the picker intent, so write access is requested along with read access for the returned URIs.
 */
package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContracts;

public class CustomDeleteDocument extends ActivityResultContracts.OpenMultipleDocuments {

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intent intent = super.createIntent(context, input);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
