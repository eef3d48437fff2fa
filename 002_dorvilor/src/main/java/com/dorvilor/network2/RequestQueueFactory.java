package com.dorvilor.network2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.dorvilor.network.RequestQueue;

import java.io.File;

public final class RequestQueueFactory {

	public static RequestQueue newRequestQueue(Context paramContext) {
		File localFile = new File(paramContext.getCacheDir(), "volley");
		// User agent for the HttpClient stack, such as "com.example.app/12". This default stays if
		// package info cannot be read.
		String str1 = "volley/0";
		try {
			String str2 = paramContext.getPackageName();
			int i = paramContext.getPackageManager().getPackageInfo(str2, 0).versionCode;
			str1 = str2 + "/" + i;
		} catch (PackageManager.NameNotFoundException localNameNotFoundException) {
			// keep the default user agent
		}
		HttpStack localHTTPStack;
		// API level 9 and up uses HurlStack. Older levels use an HttpClient stack with the user
		// agent above.
		if (Build.VERSION.SDK_INT >= 9)
			localHTTPStack = new HurlStack();
		else
			localHTTPStack = new HttpClientStack(
					AndroidHttpClient.newInstance(str1));
		Network localNetwork = new Network(localHTTPStack);
		RequestQueue requestQueue = new RequestQueue(new DiskCache(
				localFile, (byte) 0), localNetwork, (byte) 0);
		// The queue is started before it is returned.
		requestQueue.start();
		return requestQueue;
	}
}
