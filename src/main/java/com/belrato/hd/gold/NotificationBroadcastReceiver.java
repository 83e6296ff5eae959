/*
 * Handles two actions fired from notification buttons. The ignore action posts a partner-removal
 * request when both pid extras are present, then clears notifications 1 and 2. The leave action
 * raises a static flag on gold and clears notification 3. The server address comes from a bundled
 * JSON asset and is cached in a static field, which each removal call rewrites before its
 * background thread reads it.
 */
package com.belrato.hd.gold;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set from the "state_server_address" key of baseConfig.json on each removal call. If reading
	 * or parsing fails, it keeps its previous value, which is null before any successful read.
	 */
	public static String BINGO_STATE_SERVER_ADDRESS; 

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Actions are compared ignoring case; any other action does nothing.
		if (action.equalsIgnoreCase("com.teen.patti.gold.ACTION_IGNORE")) {
			//for removing from the game partner list of the user
			if (intent.hasExtra("param4") && intent.hasExtra("param5")){
				String pid = intent.getExtras().getString("param4");
				String sender_pid = intent.getExtras().getString("param5");
				removeGamePartner(pid, sender_pid, context);
			}
			NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			m.cancel(1);
			m.cancel(2);
		}
		else if (action.equalsIgnoreCase("com.teen.patti.gold.ACTION_LEAVE")) {
			leaveGame();
			NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			m.cancel(3);
		}
	}
	
	public void leaveGame(){
		// Only raises a static flag; no request is sent from here.
		gold.user_leave_game = true;
		Log.e("Alex setting leave game to true", " "+gold.user_leave_game);
	}

	public void removeGamePartner(final String pid, final String sender_pid, Context context){
		try {
			// The asset is read with a single read into a buffer sized by available(), then
			// decoded as UTF-8 JSON.
			InputStream is = context.getResources().getAssets().open("baseConfig.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String configText = new String(buffer, "UTF-8");
			JSONObject configJson = new JSONObject(configText);
			BINGO_STATE_SERVER_ADDRESS = configJson.getString("state_server_address");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 


		// The POST runs on its own thread because Android does not allow network calls on the main
		// thread, where onReceive runs.
		Thread t = new Thread(new Runnable() {            
			public void run() {
				String URL = BINGO_STATE_SERVER_ADDRESS+"/user/social";
				HttpPost post = new HttpPost(URL);
				HttpResponse response=null;
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("pid", pid));
					nameValuePairs.add(new BasicNameValuePair("friend_pid", sender_pid));
					// The form body carries pid, friend_pid and a fixed action code of "5".
					nameValuePairs.add(new BasicNameValuePair("action", "5"));
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = client.execute(post);
					if (response.getStatusLine().getStatusCode() == 200){
						response.getEntity();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// On an I/O failure the request is aborted; the finally block shuts down the
					// client's connections on every path.
					post.abort();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}

		});
		t.start();
	
	}
}
