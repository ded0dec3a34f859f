package com.mitaren.android.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.ToastController;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.AnalyticsUtil;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * @category Activity
 *
 * <p>Dieses Fenster wird beim erstellen und bearbeiten einer Notiz gestartet.</p>
 */
public class NoteActivity extends Activity
{
    /**
     * Get's the current action bar of the activity
     */
    private ActionBar actionBar;
    /**
     * Draw's the menu send item in enabled state
     */
    private Drawable enabledSendIcon;

    /**
     * Draw's the menu send item in disabled state
     */
    private Drawable disabledSendIcon;

    /**
     * Storesthe send button state as boolean
     */
    private boolean sendIsEnabled = false;

    /**
     * Stores the edit texts
     */
    private EditText et_name, et_content;
    private LinearLayout ll_focusDummy;
    private MenuItem sendMenu;
    /**
     * nameIsValid starts true because an empty name is allowed. contentIsValid starts false, so
     * send begins disabled until content is typed or loaded. hasMenu stays false until
     * onPrepareOptionsMenu has stored sendMenu and the icons.
     */
    private boolean nameIsValid = true, contentIsValid = false, hasMenu = false;
    private String ACTIVITY_NAME = "NoteActivity";
    private Context context = this;
    private String TAG = "NoteActivity";
    /**
     * Guards onCancel so the result is set only once, even though home, save, back and onStop can
     * all call it.
     */
    boolean cancelled = false;

    /**
     * f(x) called by Intent-Request like an static constructor
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Keeps enableSend from touching sendMenu while setText below fires the watchers, since no
        // menu exists yet.
        hasMenu = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        et_name = (EditText) findViewById(R.id.et_name);
        et_content = (EditText) findViewById(R.id.et_content);
        ll_focusDummy = (LinearLayout) findViewById(R.id.linearLayout_focus);

        // Starts the TextWatcher to check the content of the et_name edit text
        et_name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable nameTextField)
            {
                // Names may be up to 250 characters. The toast only shows when the name turns
                // invalid, so typing further past the limit does not show it again.
                if (nameTextField.length() > 250)
                {
                    if (nameIsValid)
                    {
                        nameIsValid = false;
                        ToastController.noteNameLengthToast(context);
                    }
                }
                else
                {
                    nameIsValid = true;
                }

                // Send needs both flags, so this check is repeated in the content watcher.
                if (nameIsValid && contentIsValid)
                {
                    sendIsEnabled = true;
                    enableSend(true);
                }
                else
                {
                    sendIsEnabled = false;
                    enableSend(false);
                    Log.d(TAG, "From textChanged");
                }
            }
        });
        // Removes the hint on Click
        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                CharSequence text = et_name.getText();
                if (hasFocus)
                {
                    et_name.setHint("");
                }
                // The prompt comes back only if the field is still empty when focus leaves, so
                // typed text never sits under a hint.
                if (!hasFocus && text.length() < 1)
                {
                    et_name.setHint(R.string.name_prompt);
                }
            }
        });

        // Starts the TextWatcher to check the content of the et_content edit text
        et_content.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable contentTextField)
            {

                Log.d(TAG, "REACHED addTextChanged");
                // Any character counts, so content made only of spaces still enables send.
                if (contentTextField.length() > 0)
                {
                    contentIsValid = true;
                }
                else
                {
                    contentIsValid = false;
                }
                if (nameIsValid && contentIsValid)
                {
                    sendIsEnabled = true;
                    enableSend(true);
                }
                else
                {
                    sendIsEnabled = false;
                    Log.d(TAG, "From textChanged");
                    enableSend(false);
                }
            }
        });
        // Removes the hint on Click
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                CharSequence text = et_content.getText();

                if (hasFocus)
                {
                    et_content.setHint("");

                }
                if (!hasFocus && text.length() < 1)
                {
                    et_content.setHint(R.string.content_prompt);
                }
            }
        });

        // Gets the intent
        Intent intentNote = getIntent();
        // gets extras from the intent
        String note[] = intentNote.getStringArrayExtra(MitarenApplication.INTENT_KEY_DRAFT);

        // INTENT_KEY_DRAFT holds [0] the item id as a decimal long string, [1] the name and [2] the
        // content. A non-numeric id makes Long.valueOf throw NumberFormatException.
        if (note != null)
        {
            MitarenApplication appState = (MitarenApplication) context.getApplicationContext();
            Flashbox flashbox = appState.getFlashbox();
            Log.d(TAG, "note[0]: " + Long.valueOf(note[0]));
            FlashboxItem item = flashbox.get(Long.valueOf(note[0]));

            // The item being edited is removed from the flashbox and the database as soon as the
            // screen opens. From here on, its text only returns to the caller through the
            // INTENT_KEY_NOTE result.
            flashbox.removeItem(item, item.getStatus());
            FlashboxController.notifyDataChanged(appState.getHandler());
            FlashboxController.deleteItemFromDB(context, item);

            // setText runs the watchers, so the validity flags match the loaded note.
            // onPrepareOptionsMenu later applies them to the send icon.
            et_name.setText(note[1]);
            et_content.setText(note[2]);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Enable or disable the send button
     * @param enable boolean true = send button enabled / false = send button disabled
     */
    private void enableSend(boolean enable)
    {
        // Does nothing before the menu is prepared. onPrepareOptionsMenu reapplies the current
        // validity once hasMenu is true.
        Log.d(TAG, "Reach enableSend");
        if (hasMenu)
        {
            sendIsEnabled = enable;
            if (sendIsEnabled)
            {
                sendMenu.setIcon(enabledSendIcon);
            }
            else
            {
                sendMenu.setIcon(disabledSendIcon);
            }
        }
    }

    /**
     * f(x) create the options:Menu of the Activity
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d(TAG, "Reach onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_note, menu);
        // The paste item's state comes from the clipboard only when the menu is created.
        enableClipboard(menu);

        return true;
    }

    /**
     * Sets up the send menu item and its state
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean retValue = super.onPrepareOptionsMenu(menu);

        sendMenu = menu.findItem(R.id.action_send_note);
        enabledSendIcon = getResources().getDrawable(R.drawable.ic_action_send);
        disabledSendIcon = getResources().getDrawable(R.drawable.ic_action_send_dis);
        // Must be set before the enableSend calls below, or they would do nothing.
        hasMenu = true;

        Log.d(TAG, "Starting EnableSend " + (nameIsValid && contentIsValid));
        if (nameIsValid && contentIsValid)
        {
            enableSend(true);
        }
        else
        {
            enableSend(false);
        }
        return retValue;
    }

    /**
     * f(x) called if a menu button was pressed
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean reValue = true;

        switch (item.getItemId())
        {
            // Home and save both end with RESULT_CANCELED. The typed name and content still go
            // back under INTENT_KEY_NOTE.
            case android.R.id.home:
                onCancel();
                finish();
                break;

            case R.id.menu_paste:
                sendClipboardText();
                break;

            case R.id.action_save_note:
                onCancel();
                finish();
                break;

            case R.id.action_send_note:
                // Only a valid note returns RESULT_OK, with INTENT_KEY_NOTE = [name, content].
                // Otherwise the screen stays open and a toast explains why.
                if (sendIsEnabled)
                {
                    /* Contains the non secret data of the note [0] = name and [1] = content */
                    String note[] = new String[2];
                    note[0] = et_name.getText().toString();
                    note[1] = et_content.getText().toString();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(MitarenApplication.INTENT_KEY_NOTE, note);

            	/*
                Sets the result of the Intent to RESULT_OK and returns the above set
            	 * data back to the calling Activity
            	 */
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                else
                {
                    ToastController.invalidNoteToast(context);
                }
                break;
            default:
                reValue = super.onOptionsItemSelected(item);
        }
        return reValue;
    }

    // Enables or disables the paste button depending on the clipboard content
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableClipboard(Menu menu)
    {
        MitarenApplication appState = (MitarenApplication) this.getApplicationContext();
        MenuItem pasteMenuItem = menu.findItem(R.id.menu_paste);

        if (appState.isLaterThanHoneycomb())
        {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);

            if (!clipboard.hasPrimaryClip())
            {
                Log.d(TAG, "no clip");
                pasteMenuItem.setEnabled(false);

                Drawable disPaste = getResources().getDrawable(R.drawable.ic_action_content_paste);
                // 102 of 255 is about 40% opacity, which dims the icon of the disabled paste item.
                // 255 restores it to full.
                disPaste.setAlpha(102);
                pasteMenuItem.setIcon(disPaste);

            }
            else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)))
            {
                Log.d(TAG, "not text");
                pasteMenuItem.setEnabled(false);

                Drawable disPaste = getResources().getDrawable(R.drawable.ic_action_content_paste);
                disPaste.setAlpha(102);
                pasteMenuItem.setIcon(disPaste);
            }
            else
            {
                Log.d(TAG, "Enable paste");
                pasteMenuItem.setEnabled(true);

                Drawable disPaste = getResources().getDrawable(R.drawable.ic_action_content_paste);
                disPaste.setAlpha(255);
                pasteMenuItem.setIcon(disPaste);
            }
        }
        else
        {
            // Without Honeycomb's clipboard API the paste item is hidden completely.
            pasteMenuItem.setEnabled(false);
            pasteMenuItem.setVisible(false);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void sendClipboardText()
    {
        MitarenApplication appState = (MitarenApplication) this.getApplicationContext();
        if (appState.isLaterThanHoneycomb())
        {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
            // Paste is only enabled when the clip has a plain-text MIME type. Only the first item
            // is read, and a null text shows a toast.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence clipText = item.getText();
            String pasteData = clipText != null ? clipText.toString() : null;

            if (null != pasteData)
            {
                // This replaces the whole content rather than inserting at the cursor. The content
                // watcher then re-evaluates send.
                et_content.setText(pasteData);
            }
            else
            {
                ToastController.notValidDataToast(context);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // onCancel runs before super, so the result is set before the activity finishes.
        onCancel();
        super.onBackPressed();
        finish();
    }

    private void onCancel()
    {
        String name = et_name.getText().toString();
        String content = et_content.getText().toString();

        // Name and content are read above, but they are only used on the first call.
        if (! cancelled) {
            Log.d(TAG, "REACHED onCancel");
            cancelled = true;
            String note[] = new String[2];
            note[0] = name;
            note[1] = content;

            Intent resultIntent = new Intent();
            resultIntent.putExtra(MitarenApplication.INTENT_KEY_NOTE, note);

	    /*
	     * Sets the result of the Intent to RESULT_CANCELED and returns the
	     * above set data back to the calling Activity
	     */
            setResult(RESULT_CANCELED, resultIntent);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendExitActivity(ACTIVITY_NAME, "onPause");
    }

    @Override
    public void onStop()
    {
        // Leaving the screen by any route finishes it and returns the current text as
        // RESULT_CANCELED, so the note never stays open in the background.
        onCancel();
        finish();
        super.onStop();

        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendExitActivity(ACTIVITY_NAME, "onStop");
        // Paired with activityStart in onStart.
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendExitActivity(ACTIVITY_NAME, "onDestroy");
    }

    /**
     * Analytics call for Google Analytics
     */
    @Override
    public void onStart()
    {
        super.onStart();
        AnalyticsUtil au = new AnalyticsUtil(this);
        au.sendEnterActivity(ACTIVITY_NAME);
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Manage the focus of the text fields
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Moving focus to the dummy layout means neither field starts focused, so both hints stay
        // visible.
        et_name.clearFocus();

        ll_focusDummy.requestFocus();
    }
}
