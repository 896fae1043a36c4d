/*
 * Gives each screen one Backend, made lazily, wires the header's finish button, and shows a
 * loading dialog or a plain error alert.
 */
package de.solralor.fun.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import de.solralor.fun.R;
import de.solralor.fun.backend.Backend;

/**
 * Base of the app's screens: the download backend, the header button and the common dialogs.
 */
public class Photo2FunActivity extends Activity {

    private Backend backend;
    private ProgressDialog progressDialog;

    public Backend getBackend() {
        // Made on first use with useCacheOnNoNetwork set to true, so an offline screen still gets
        // cached downloads.
        if (backend == null) {
            backend = new Backend(this, true);
        }
        return backend;
    }

    /**
     * The header's finish button closes the screen.
     */
    protected void initButtons() {
        // The layout must contain R.id.finish, or findViewById returns null and this call throws.
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void showErrorDialog() {
        // The OK button has no listener; it only closes the alert.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.error_occurred)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    protected void showProgressDialog() {
        // The dialog is kept in the field so dismissDialog can close it later.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.wait_for_loading_facebook));
    }

    protected void dismissDialog() {
        // Does nothing when no progress dialog has been shown; the field is not cleared after
        // dismissing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
