/*
 * Holds the service endpoint URLs and small networking helpers. setUrls fills the version-stamped
 * endpoints into static fields, so it must run before anything reads them. Result sorts HTTP
 * status codes, together with the app's own error codes from FlashbackUtil, into success,
 * connection and sign-out groups. interpretResponse turns a JSON reply into an AjaxResult.
 * getConnection decides whether uploading is allowed on the current network.
 */
package com.mitaren.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mitaren.android.MitarenApplication;
import com.mitaren.android.controllers.UserController;
import com.mitaren.android.models.AjaxResult;

import java.io.IOException;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public class NetworkUtil {


	/**
	 * These three fields stay null until setUrls has been called on some instance.
	 */
	public static String URL_SIGNIN;

	public static String URL_SIGNOUT;
	public static final String URL_CHECKSIGNIN = "http://service.example//home";
	public static String URL_ADDFLASHBACK;

	public void setUrls(MitarenApplication appState) {

		// The URL ends with "&uid=", so callers must append the user id.
		URL_SIGNOUT = 
				"http://service.example//signout?origin=android&v="
				+appState.getVersion()
				+"&uid=";

		URL_SIGNIN = 
				"http://service.example//signin?origin=android&v="
				+appState.getVersion();

		URL_ADDFLASHBACK =
				"http://service.example//addflashback?origin=android&v="
				+appState.getVersion();
	}

	/**
	 * A client for plain http that honours the http.proxyHost and http.proxyPort settings.
	 */
	public static CloseableHttpClient getHttpClient() {
		// Only the "http" scheme is registered, so this client has no socket factory for any other
		// scheme.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// BasicHttpClientConnectionManager manages a single connection at a time.
		return HttpClients.custom().useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry)).build();
	}

	public class Result {

		public int statusCode;
		public String statusLine;

		public Result(Integer code,String status) {
			this.statusCode = code;
			this.statusLine = status;
		}

		/**
		 * Only 201 and 202 count as success; 200 and every other code return false.
		 */
		public boolean isGoodResult() {
			switch(statusCode) {
			case 201:
			case 202:
				return true;
			default: return false;
			}
		}

		/**
		 * The app's own NULL_COOKIE and CONNECTION_ERROR codes are grouped with gateway failures,
		 * so callers treat all of them as "no connection".
		 */
		public boolean isConnectionError() {
			switch(statusCode) {
			case 503:
			case 504:
			case FlashbackUtil.NULL_COOKIE:
			case FlashbackUtil.CONNECTION_ERROR: return true;
			default: return false;
			}
		}

		public boolean isNullCookieError() {
			switch(statusCode) {
			case FlashbackUtil.NULL_COOKIE: return true;
			default: return false;
			}
		}

		/**
		 * 504 is in both groups, so a gateway timeout reports true here and in isConnectionError.
		 */
		public boolean isSignOutError() {
			switch(statusCode) {
			case 401: 
			case 500: return true;
			case 504:
			case 502: return true;
			default: return false;
			}
		}

	}



	public AjaxResult<Void> interpretResponse(String result, Context context) {

		ObjectMapper mapper = new ObjectMapper();
		AjaxResult<Void> ajResultInstance;
		try {
			// The raw AjaxResult class is used because the generic Void type cannot be passed as a
			// class literal.
			ajResultInstance = mapper.readValue(result, AjaxResult.class);
			return ajResultInstance;
		} catch (JsonParseException e) {
			new AnalyticsUtil(context).sendError("NetworkUtil",false,e);
			Log.e("NetworkUtil", "JSON PARSE EXCEPTION",e);
			return AjaxResult.getJsonError();
		} catch (JsonGenerationException e) {
			new AnalyticsUtil(context).sendError("FlashbackUtil",false,e);
			e.printStackTrace();
			return AjaxResult.getJsonError();
		} catch (JsonMappingException e) {
			new AnalyticsUtil(context).sendError("FlashbackUtil",false,e);
			e.printStackTrace();
			return AjaxResult.getJsonError();
		} catch (IOException e) {
			new AnalyticsUtil(context).sendError("FlashbackUtil",false,e);
			e.printStackTrace();
			return AjaxResult.getJsonError();
		}
	}






	/**
	 * Connected Wi-Fi always qualifies. A mobile or other active network qualifies only if the
	 * user allows uploads on data or the call comes from sign-in. For example, on mobile data
	 * alone with data uploads disabled and fromSignIn false, the method returns false.
	 */
	public static boolean getConnection(Context context, boolean fromSignIn) {
		ConnectivityManager connectionMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifiNetwork = connectionMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobileNetwork = connectionMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		NetworkInfo activeSystemNetwork = connectionMgr.getActiveNetworkInfo();
		
		boolean uploadOnMobile = false;
		if(UserController.canUploadOnData(context) || fromSignIn) {
			uploadOnMobile = true;
		}
		
		
		
		if(
				(wifiNetwork != null && wifiNetwork.isConnected()) || 
				(mobileNetwork != null && mobileNetwork.isConnected() && uploadOnMobile) ||
				(activeSystemNetwork != null && activeSystemNetwork.isConnected() && uploadOnMobile)
				)
		{
			return true;
		} else {
			return false;
		}

	}
	
	
}
