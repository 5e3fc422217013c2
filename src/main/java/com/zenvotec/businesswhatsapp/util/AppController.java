/*
 * Keeps the app's single Volley request queue behind a lazily made singleton. addToRequestQueue
 * creates the queue on its first call from MyStatusApp.context, so that context must be set before
 * the first request.
 */
package com.zenvotec.businesswhatsapp.util;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, made on first use from the application context.
 */
public class AppController {

	private static AppController instance;
	private RequestQueue requestQueue;

	/**
	 * synchronized so that two threads calling at once cannot each make an instance.
	 */
	public static synchronized AppController getInstance() {
		if (instance == null) {
			instance = new AppController();
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(MyStatusApp.context);
		}
		requestQueue.add(request);
	}
}
