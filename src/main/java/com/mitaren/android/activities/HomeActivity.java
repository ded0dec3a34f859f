/*
 * Shows the user's flashbox as a list, an empty-state message or a walkthrough, plus three buttons
 * that start picture, audio or note flashbacks. Shared state lives in the MitarenApplication
 * object (appState): the flashbox, its adapter, the session and a Handler. onStartUp runs from
 * onCreate, onStart and onResume; it re-registers that Handler and then attaches the adapter,
 * starts a load, or both. Other code posts messages to the Handler, which either refreshes the
 * whole list or updates one row's progress. Results from the create flows return through
 * onActivityResult and are routed to the controller whose request code matches.
 */
package com.mitaren.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.adapters.FlashboxAdapter;
import com.mitaren.android.async.AddCookieToDBTask;
import com.mitaren.android.controllers.FlashbackAudioController;
import com.mitaren.android.controllers.FlashbackPictureController;
import com.mitaren.android.controllers.FlashbackTextController;
import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.controllers.ItemViewController;
import com.mitaren.android.controllers.UserController;
import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;
import com.mitaren.android.utils.AnalyticsUtil;
import com.mitaren.android.utils.BlockingListView;
import com.mitaren.android.utils.CustomClickableSpan;
import com.mitaren.android.utils.DialogUtil;
import com.mitaren.android.utils.NotificationUtil;
import com.google.analytics.tracking.android.EasyTracker;

public class HomeActivity extends Activity
{
	/**
	 * Used both as the log tag and as the screen name sent to analytics.
	 */
	private static String ACTIVITY_NAME = "HomeActivity";

	private static final String TAG = ACTIVITY_NAME;
	
	/**
	 * Bundle keys read by listViewHandler: a true NOTIFY_DATA_CHANGED_KEY refreshes the whole
	 * list, otherwise POSITION_KEY plus PROGRESS_KEY update a single row.
	 */
	public final static String PROGRESS_KEY = "progress";
	public final static String POSITION_KEY = "position";
	public final static String NOTIFY_DATA_CHANGED_KEY = "notify_data";

	private MitarenApplication appState;
	private final Context context = this;

	// GUI components

	public BlockingListView lv_flashbox;
	private ScrollView sv_walkthrough;
	private RelativeLayout rl_emptyFlashbox;
	private TextView tv_emptyFlashboxText, tv_welcome;
	/**
	 * Indexed by IMAGE_OPTION, AUDIO_OPTION and NOTE_OPTION; each button's tag must parse to its
	 * own index, because onClick turns the tag back into the option.
	 */
	private ImageButton[] ib_options = new ImageButton[3]; 
	private ImageView iv_logo;
	

	// Background threads
	private AddCookieToDBTask addCookieToDBTask;

	// Utils
	private DialogUtil dialogUtil;
	/**
	 * Public and also stored in appState, so code elsewhere can post list updates to it.
	 */
	public Handler listViewHandler;

	/**
	 * onStartUp runs up to three times on a fresh launch (onCreate, onStart, onResume); this flag
	 * lets the flashbox read start only once, and nothing here sets it back to false.
	 */
	private boolean startedFlashboxRead = false;
	/**
	 * Set when settings are opened so onStop skips the database check; onStartUp clears it again
	 * on return.
	 */
	private boolean openSettings = false;
	/**
	 * Cached walkthrough decision: once false, showWalkthrough() stops asking the session until
	 * customClickableOnClick sets it back to true.
	 */
	private boolean showWalkthrough = true;

	// Program flags and other information
	public static final int IMAGE_OPTION = 0;
	public static final int AUDIO_OPTION = 1;
	public static final int NOTE_OPTION = 2;

	/******************************************************
	 * Setup
	 *******************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Reached onCreate");

		setContentView(R.layout.activity_flashbox);

		lv_flashbox = (BlockingListView)findViewById(R.id.listView1);
		rl_emptyFlashbox = (RelativeLayout)findViewById(R.id.empty_flashbox);
		tv_emptyFlashboxText = (TextView)findViewById(R.id.empty_flashbox_text);
		sv_walkthrough = (ScrollView)findViewById(R.id.walkthrough);
		tv_welcome = (TextView)findViewById(R.id.welcome);
		
		ib_options[IMAGE_OPTION] = (ImageButton)findViewById(R.id.option_camera);
		ib_options[AUDIO_OPTION] = (ImageButton)findViewById(R.id.option_audio);
		ib_options[NOTE_OPTION] = (ImageButton) findViewById(R.id.option_note);

		for(ImageButton ib : ib_options)
		{
			ib.setOnClickListener(onClickListenerOptions);
		}


		// Run the initial account set up if the intent asks for it
		boolean initialSetUp = getIntent().getBooleanExtra(MitarenApplication.INTENT_KEY_INITIAL_SET_UP, false);
		if(initialSetUp)
		{
			UserController.initialAccountSetUp(context);
		}
			

		// Must come before any other use of appState, because onStartUp is where appState is
		// assigned.
		onStartUp();
		
		ActionBar ab = getActionBar();
		// Action Bar image
		if(ab!=null)
		{
			ab.setIcon(R.drawable.mitaren_header);
			// Remove action bar title
			ab.setTitle("");
		}

	}

	private void setUpHandler()
	{
		// Created on the UI thread inside onStartUp, so messages are handled on that thread; each
		// call replaces the Handler stored in appState.
		listViewHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle reply = msg.getData();
				boolean notify = reply.getBoolean(NOTIFY_DATA_CHANGED_KEY, false);
				// -1 means no row was given; a message with neither key set does nothing.
				int position = reply.getInt(POSITION_KEY, -1);

				if(notify)
				{
					notifyDataSetChanged();
				}
				else if(position != -1)
				{
					// Missing progress reads as 0.
					int progress = reply.getInt(PROGRESS_KEY);
					updateProgress(position, progress);
				}
			}
		};


		//listViewHandler is to be used elsewhere in the app
		appState.setHandler(listViewHandler);
	}

	private void notifyDataSetChanged()
	{
		// Before the first adapter exists, refresh requests are only logged.
		if (appState.getFlashboxAdapter() != null)
		{
			appState.getFlashboxAdapter().notifyDataSetChanged();
		} 
		else
		{
			Log.d("DBService", "adapter is null");
		}
	}


	/**
	 * Hides the list and shows either the plain empty message with a walkthrough link, or the
	 * walkthrough with a greeting, depending on showWalkthrough().
	 */
	public void hasEmptyFlashbox()
	{
		Log.d(TAG, "EMPTY FLASHBOX");
		lv_flashbox.setVisibility(ListView.INVISIBLE);

		if(!showWalkthrough())
		{
			//The flashbox is empty and walkthrough has been viewed
			//don't want to show walkthrough
			rl_emptyFlashbox.setVisibility(RelativeLayout.VISIBLE);
			sv_walkthrough.setVisibility(ScrollView.INVISIBLE);

			String emptyFlashbox = getResources().getString(R.string.empty_flashbox_text);
			String seeWalkthrough = getResources().getString(R.string.walkthrough_link);

			tv_emptyFlashboxText.setText(emptyFlashbox + " " + seeWalkthrough, TextView.BufferType.SPANNABLE);
			tv_emptyFlashboxText.setMovementMethod(LinkMovementMethod.getInstance());
			Spannable clickSpan = (Spannable)tv_emptyFlashboxText.getText();

			// The span covers the space and the link text. With a 10-character message and a
			// 5-character link, the text is 16 long, start is 10 and end is 16.
			int start = emptyFlashbox.length();
			int end = start + seeWalkthrough.length() + 1;
			int color = getResources().getColor(R.color.mitaren_blue);
			clickSpan.setSpan(new CustomClickableSpan(context, color),
					start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{

			sv_walkthrough.setVisibility(ScrollView.VISIBLE);
			rl_emptyFlashbox.setVisibility(RelativeLayout.INVISIBLE);

			// Only the part before the first space is shown in the greeting.
			String userName = getFirstName(appState.getCurrentUser().getUsername());
			tv_welcome.setText("Hello " + userName + ",");
		}
	}

	/**
	 * Resets both the cached flag and the session, so the next showWalkthrough() call asks the
	 * session again and gets the walkthrough back.
	 */
	public void customClickableOnClick()
	{

		showWalkthrough  = true;
		appState.getSession().setWalkthroughAsUnSeen();
		appState.getFlashboxAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Asks the session only while the cached flag is true; a false answer sticks for this
	 * instance.
	 */
	private boolean showWalkthrough()
	{
		if(showWalkthrough)
		{
			showWalkthrough = appState.getSession().showWalkthrough();
			return showWalkthrough;
		}
		else
			return false;
	}
	
	

	/**
	 * "Ana Lee" gives "Ana", and a name without a space is returned whole.
	 */
	private String getFirstName(String username) 
	{
		String result = username;
		int spaceIndex = username.indexOf(' ');

		if(spaceIndex != -1)
		{
			result = username.substring(0, spaceIndex);
		}

		return result;
	}

	public void notEmptyFlashbox()
	{
		Log.d(TAG, "NOT EMPTY FLASHBOX");
		lv_flashbox.setVisibility(ListView.VISIBLE);
		rl_emptyFlashbox.setVisibility(RelativeLayout.INVISIBLE);
		sv_walkthrough.setVisibility(ScrollView.INVISIBLE);
	}


	/**
	 * Three cases. With no flashbox yet, a single load is started. A flashbox whose header name
	 * equals HEADER_SHARE_NAME gets the adapter ensured and attached, a refresh and a reload,
	 * once. Any other flashbox gets the adapter created or reattached as needed, then a refresh
	 * and a broadcast on every call.
	 */
	private void onStartUp()
	{
		Log.d(TAG, "Stepped in onStartUp()");
		//appState is initialised
		appState = (MitarenApplication) getApplicationContext();
		appState.setHomeActivity(this);
		appState.inFocus = true;
		openSettings = false; //If you have just opened settings, this has now happened

		dialogUtil = new DialogUtil(context);

		//Set up Handler for the ListView
		setUpHandler();

		//Set up onClick methods for the ListView
		lv_flashbox.setOnItemClickListener(flashboxItemClick);
		lv_flashbox.setOnItemLongClickListener(flashboxItemLongClick);

		// The adapter is not created here; this branch only starts the read.
		if(appState.getFlashbox() == null)
		{
			if (!startedFlashboxRead)
			{
				startedFlashboxRead = true;
				FlashboxController.getAllFlashboxItems(context);
			}
		}
		else
		{			
			if(appState.getFlashbox().header.getName().equals(MitarenApplication.HEADER_SHARE_NAME))
			{
				if(!startedFlashboxRead)
				{
					startedFlashboxRead = true;

					if(appState.getFlashboxAdapter() == null)
					{
						appState.setFlashboxAdapter(new FlashboxAdapter(context) );
					}
					lv_flashbox.setAdapter(appState.getFlashboxAdapter());
					FlashboxController.notifyDataChanged(appState.getHandler());
					FlashboxController.getAllFlashboxItems(context);
				}
			}
			else
			{
				if(appState.getFlashboxAdapter() == null)
				{
					appState.setFlashboxAdapter(new FlashboxAdapter(context));
					lv_flashbox.setAdapter(appState.getFlashboxAdapter());
					FlashboxController.notifyDataChanged(appState.getHandler());
					FlashboxController.sendBroadcast(this);
				}
				else if(lv_flashbox.getAdapter() == null || !lv_flashbox.getAdapter().equals(appState.getFlashboxAdapter()))
				{
					lv_flashbox.setAdapter(appState.getFlashboxAdapter());
					FlashboxController.notifyDataChanged(appState.getHandler());
					FlashboxController.sendBroadcast(this);
				}
				else
				{
					FlashboxController.notifyDataChanged(appState.getHandler());
					FlashboxController.sendBroadcast(this);
				}
			}
		}	
	}

	/**
	 * Only visible rows have views, so getChildAt takes an index relative to the first visible
	 * row. With rows 5 to 9 showing, position 7 maps to child 2; an off-screen position returns
	 * false and nothing is drawn.
	 */
	public boolean updateProgress(int position, int newProgress)
	{
		//Check that the position is actually visible
		int first = lv_flashbox.getFirstVisiblePosition();
		int last = lv_flashbox.getLastVisiblePosition();

		if(position >= first && position <= last)
		{
			View convertView = lv_flashbox.getChildAt(position - first);

			appState.getFlashboxAdapter().setProgress(convertView, newProgress, position, lv_flashbox);
			return true;
		}
		else
		{
			return false;
		}
	}

	/******************************************************
	 * Initial Options Methods 
	 * 
	 * startFromOption()
	 *******************************************************/


	private View.OnClickListener onClickListenerOptions = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			// A non-numeric tag throws NumberFormatException here.
			int position = Integer.parseInt(v.getTag().toString());

			startFromOption(position);
		}
	};

	/**
	 * Picture falls back to the gallery when the device has no camera, and audio falls back to
	 * picking a file when there is no microphone. Any other value does nothing.
	 */
	private void startFromOption(int selected)
	{
		if(selected == IMAGE_OPTION)
		{
			if(Camera.getNumberOfCameras() > 0)
			{
				dialogUtil.showDialog(IMAGE_OPTION);
			}
			else
			{
				FlashbackPictureController.newFlashbackFromGallery(context);
			}
		}
		else if(selected == AUDIO_OPTION)
		{
			if(context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_MICROPHONE))
			{
				dialogUtil.showDialog(AUDIO_OPTION);
			}
			else
			{
				FlashbackAudioController.newFlashbackFromAudioFile(context);
			}
		}
		else if(selected == NOTE_OPTION)
		{
			FlashbackTextController.newFlashbackFromNote(context);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "Result code = " + resultCode);

		// Each controller's request codes go back to it. Any other code is ignored.
		switch(requestCode)
		{
		//Picture Flashbacks
		case FlashbackPictureController.REQUEST_CODE_CAMERA:
		case FlashbackPictureController.REQUEST_CODE_GALLERY:
			FlashbackPictureController.onActivityResult(requestCode, resultCode, data, context);
			break;

		case FlashbackAudioController.REQUEST_CODE_RECORDING:
		case FlashbackAudioController.REQUEST_CODE_AUDIO:
			//Audio Flashbacks
			FlashbackAudioController.onActivityResult(requestCode, resultCode, data, context);
			break;


		case FlashbackTextController.REQUEST_CODE_NOTE:
			//Text Flashbacks
			FlashbackTextController.onActivityResult(requestCode, resultCode, data, context);
			break;
		}
	}



	//OnItemClickListener that starts up a flashbox item

	AdapterView.OnItemClickListener flashboxItemClick = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) 
		{
			Flashbox flashbox = appState.getFlashbox();
			// Looks the item up by the row id, not by the list position.
			FlashboxItem item = flashbox.get(id);
			
			// Rows with no matching item are ignored. The checks below run in a fixed order, so a
			// cancelled-pending flag wins over the draft, pending, footer and failed states.
			if(item == null || v.getId() == R.layout.flashbox_error)
			{
				return;
			}
			else if(item.pendingCancelledFlag)
			{
				item.getCancelTask().cancel(true);
			}
			else if(item.draftFlag)
			{
				// The draft flag is cleared before the note editor reopens the item.
				item.draftFlag = false;
				FlashbackTextController.newFlashbackFromNote(context, item, flashbox);
			}
			else if(item.pendingFlashbackFlag)
			{
				ItemViewController.showItem(item, context);
			}
			else if(item.getId() == Flashbox.FOOTER_ID)
			{
				// The footer row loads more items, starting from the database index kept in
				// appState.
				FlashboxController.getXFlashboxItems(appState.getFlashbox(), appState.getDbIndex(), context, v);
			}
			else if (item.getStatus() == Flashbox.FLASHBOX_STATUS_TYPE_FAILED)
			{
				// Failed items offer a resend instead of opening.
				dialogUtil.resend(item, flashbox);
			}
			else
			{
				ItemViewController.showItem(item, context);
			}
		}
	};
	
	//OnItemLongClickListener that shows the options dialog for a flashbox item
	
	AdapterView.OnItemLongClickListener flashboxItemLongClick = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> l, View v, int position,
				long id) 
		{

			Log.d(TAG, "ON LONG CLICK");
			Flashbox flashbox = appState.getFlashbox();
			FlashboxItem item = flashbox.get(id);
			
			if(item == null || v.getId() == R.layout.flashbox_error)
			{
				// Returning true consumes the long press, so no regular click follows.
				return true;
			}
			else if (item.pendingCancelledFlag || item.getId() == Flashbox.FOOTER_ID)
			{
				// Returning false leaves the press unconsumed, so cancelled-pending rows and the
				// footer keep their normal click behaviour.
				return false;
			}
			else
			{
				dialogUtil.showDialog(DialogUtil.DIALOG_FLASHBOX, id);
				return true;
			}

		}
	};


	/******************************************************
	 * Pausing / Stopping Methods
	 * 
	 * onStop()
	 * onResume()
	 * onStart() - onStartUp()
	 * onDestroy()
	 *******************************************************/


	@Override
	protected void onPause() 
	{
		super.onPause();
		// Marks the screen as out of focus as soon as it is paused.
		appState.inFocus = false;
		
		AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendExitActivity(ACTIVITY_NAME, "onPause");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(TAG, "Reached onStop");

		// Puts the list back in its visible state, so the next start begins from the list before
		// onStartUp decides what to show.
		notEmptyFlashbox();
		
		appState.inFocus = false;

		// An id of -1 is treated as having no current user. The check is also skipped when the
		// stop was caused by opening settings.
		if(!openSettings && appState.getCurrentUser().getId() != -1)
		{
			FlashboxController.checkDBIsUpdated(context, appState.getCurrentUser().getId());
		}
		
		// While the cached flag is still true, leaving the screen records the walkthrough as seen
		// in the session.
		if(showWalkthrough)
			appState.getSession().setWalkthroughAsSeen();
		
		UserController.storeImportantUserInfo(context, true, "home");
		
		/*Google Analytics*/
		AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendExitActivity(ACTIVITY_NAME, "onStop");
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// The notification helper may not exist yet, hence the null check.
		NotificationUtil notUtil = appState.getNotUtil();
		if(notUtil != null)
			notUtil.onDestroy();

		appState.inFocus = false;
		
		AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendExitActivity(ACTIVITY_NAME, "onDestroy");

		Log.d(TAG, "Stepped in onDestroy");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "Reached onResume");
		// Runs the full start-up again, which is why startedFlashboxRead guards the initial read.
		onStartUp();
		
		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		onStartUp();
		
		/*Google Analytics*/
		AnalyticsUtil au = new AnalyticsUtil(this);
		au.sendEnterActivity(ACTIVITY_NAME);
		EasyTracker.getInstance(this).activityStart(this);
	}



	/******************************************************
	 * Action Bar/Menu Methods
	 * 
	 *******************************************************/


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_home, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = true;

		switch (item.getItemId()) 
		{
		case R.id.menu_settings:
			// Set before the settings screen starts, so the onStop that follows skips the database
			// check.
			openSettings = true;
			Intent settings =  new Intent(context, SettingsActivity.class);
			startActivity(settings);
			break;
		case R.id.menu_walkthrough:
			Intent showWalkthrough = new Intent(this, WalkthroughActivity.class);
			startActivity(showWalkthrough);
			break;
		case R.id.menu_fbkrcom:
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
		    webIntent.setData(Uri.parse("http://homepage.example/"));
		    startActivity(webIntent);
			break;
		// Unknown items go to the default handling, which decides the return value.
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
