package com.dorvilor.network2;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class RequestQueueFactory {

	public static RequestQueue newRequestQueue(Context context) {
		// Volley's own factory: a disk cache in the "volley" cache directory, HurlStack, and a queue
		// that is started before it is returned.
		return Volley.newRequestQueue(context);
	}
}
