/*
 * Reads flashbacks from the database on a background thread through DBService and shows them in
 * the home screen's list. The two Boolean parameters select the mode: both true loads all unsent
 * items and then tops them up with sent ones, and only the second true fetches sent items for the
 * given flashbox using extra. For a row-triggered load, onPreExecute swaps that row's expand icon
 * for a spinner. onPostExecute installs the adapter, hides the footer when a short page came back,
 * notifies the list, restores the row and broadcasts. The flashbox, adapter, handler and home
 * activity are all shared through MitarenApplication.
 */
package com.mitaren.android.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.activities.HomeActivity;
import com.mitaren.android.adapters.FlashboxAdapter;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.models.Flashbox;

public class DBReadTask extends AsyncTask<Boolean, Void, Flashbox> {

    private static final String TAG = "DBReadTask";
    private Context context;
    private MitarenApplication appState;
    private Flashbox flashbox;
    private int extra;
    /**
     * A non-null value marks a load triggered from a row, and row must then be non-null too.
     */
    public int[] positions;
    /**
     * The indexes follow GET_ALL_UNSENT and GET_X_SENT, and PARAM_SIZE gives the array length.
     */
    public static final Boolean[] PARAM_BASE = new Boolean[]{false, false};
    public static final int PARAM_SIZE = 2;
    public static final int GET_ALL_UNSENT = 0;
    public static final int GET_X_SENT = 1;
    private View row;

    /**
     * This stays 0 when no flashbox is given, so every returned item then counts as newly loaded.
     */
    private int numItemsBeforeLoad = 0;

    /**
     * This constructor is used for the full load, and it leaves flashbox, positions and row null.
     */
    public DBReadTask(Context context) {

        this.context = context;
        appState = (MitarenApplication) context.getApplicationContext();
    }

    // for X sent flashbacks
    public DBReadTask(Context context, Flashbox flashbox, int extra, int[] positions, View rowView) {
        this.context = context;
        this.flashbox = flashbox;
        this.extra = extra;
        this.positions = positions;
        this.row = rowView;
        appState = (MitarenApplication) context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {

        if (positions != null) {
            ImageView iv_expand = (ImageView) row.findViewById(R.id.expand);
            ProgressBar pb_loading = (ProgressBar) row.findViewById(R.id.loading);

            iv_expand.setVisibility(View.GONE);
            pb_loading.setVisibility(View.VISIBLE);
        }

        if (flashbox != null) {
            numItemsBeforeLoad = flashbox.getSize();
        }

    }

    @Override
    protected Flashbox doInBackground(Boolean... params) {
        Flashbox retValue = null;

        // params needs entries at indexes 0 and 1. Any combination other than the two handled here
        // returns null.
        if (params[GET_ALL_UNSENT] && params[GET_X_SENT]) {
            Log.d(TAG, "Get all");
            retValue = DBService.getAllUnsent(this, context);
            // This is called directly on the worker thread, not through publishProgress.
            onProgressUpdate();
            // Top up with sent flashbacks if there are fewer unsent than max_items
            if (retValue.getSize() < FlashboxController.max_items) {
                retValue = DBService.getXSent(this, retValue,
                        (FlashboxController.max_items - retValue.getSize()),
                        0, context);
                onProgressUpdate();
            }
        } else if (params[GET_X_SENT]) {
            Log.d(TAG, "Get x");
            retValue = DBService.getXSent(this,
                    flashbox, FlashboxController.max_items, extra, context);
        }

        return retValue;
    }

    @Override
    protected void onPostExecute(final Flashbox returnedFlashbox) {

        // fill in the listview with the first batch of flashbacks
        Log.d("DBService", "Reached onPostExecute");

        // If new, there is no issue in replacing our current flashbox with a
        // new one
        if (returnedFlashbox.isEmpty()) {
            appState.setFlashbox(returnedFlashbox, false);
        }

        FlashboxAdapter adapter = appState.getFlashboxAdapter();
        if (adapter == null) {
            adapter = new FlashboxAdapter(context);
            appState.setFlashboxAdapter(adapter);
        }

        Log.d(TAG, "Size: " + returnedFlashbox.getSize() + " " + "items: " + numItemsBeforeLoad
                + " items loaded: " + (returnedFlashbox.getSize() - numItemsBeforeLoad - 1));

        // If we loaded less flashbacks than max_items
        if (FlashboxController.max_items
                > (returnedFlashbox.getSize() - numItemsBeforeLoad)) {
            // Show that we reached the bottom
            appState.getFlashbox().footer.hiddenFlag = true;
        }

        appState.getHomeActivity().lv_flashbox.setAdapter(adapter);

        boolean notifyDataSet = FlashboxController
                .notifyDataChanged(appState.getHandler());
        Log.d("DBService", "Notify success? " + notifyDataSet);

        if (positions != null) {
            // The row's expand icon and spinner are restored only after the children are
            // unblocked.
            FlashboxController.unblockChildren(context, positions);

            ImageView iv_expand = (ImageView) row.findViewById(R.id.expand);
            ProgressBar pb_loading = (ProgressBar) row.findViewById(R.id.loading);

            iv_expand.setVisibility(View.VISIBLE);
            pb_loading.setVisibility(View.GONE);
        }

        // context must be a HomeActivity, or this cast throws ClassCastException.
        FlashboxController.sendBroadcast((HomeActivity) context);
    }

    @Override
    protected void onProgressUpdate(Void... blank) {
        boolean notifyDataSet = FlashboxController
                .notifyDataChanged(appState.getHandler());
        Log.d("DBService", "Notify from read. success? = " + notifyDataSet);
    }

    @Override
    protected void onCancelled() {
    }
}
