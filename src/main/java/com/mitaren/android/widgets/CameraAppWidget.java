package com.mitaren.android.widgets;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.R;
import com.mitaren.android.activities.WidgetActivity;

/**
 * Implementation of App Widget functionality.
 */
public class CameraAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;

        for (int i=0; i<N; i++) {
            int type = getType(appWidgetIds[i], context);
            Log.d("CameraAppWidget", "Type: "+type);

            int resource = 0;
            String text = "";
            // Types 0-4 are mapped here. Any other value keeps resource 0 and empty text.
            switch(type) {
                case 0:
                case 1:
                    resource = R.drawable.ic_camera;
                    if (type == 0) {
                        text = "Take a photo";
                    } else {
                        text = "Pick a photo";
                    }
                    break;
                case 2:
                case 3:
                    resource = R.drawable.ic_audio;
                    if (type == 2) {
                        text = "Make a recording";
                    } else {
                        text = "Pick an audio file";
                    }
                    break;
                case 4:
                    resource = R.drawable.ic_note;
                    text = "Make a note";
            }


            PendingIntent pendingIntent = getPendingIntent(context, type, appWidgetIds[i]);

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.camera_appwidget);
            // The icon view is also the tap target.
            views.setOnClickPendingIntent(R.id.option_camera, pendingIntent);
            views.setImageViewResource(R.id.option_camera, resource);
            views.setTextViewText(R.id.name, text);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

    private int getType(int appWidgetId, Context context) {
        // The cast requires the application class to be MitarenApplication.
        MitarenApplication appState = (MitarenApplication)context.getApplicationContext();
        return appState.getSession().getWidgetType(appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    public PendingIntent getPendingIntent(Context context, int type, int widgetID) {
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        Intent resultIntent = new Intent(context, WidgetActivity.class);
        // WidgetActivity receives the widget type under INTENT_KEY_TYPE.
        resultIntent.putExtra(MitarenApplication.INTENT_KEY_TYPE, type);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(WidgetActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The widget id is the request code so that each widget gets its own PendingIntent.
        // Intents that differ only in extras count as the same PendingIntent, so with one shared
        // code FLAG_UPDATE_CURRENT would overwrite every widget's type with the last one's.
        return stackBuilder.getPendingIntent(widgetID, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This sets only the layout, with no icon, text or click intent.
     */
    public static void updateAppWidget(Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.camera_appwidget);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
