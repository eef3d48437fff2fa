/*
 * An AsyncTask typed to take EventLocation inputs and yield an EventLocation, holding a ViewGroup
 * set at construction and replaceable through its setter.
 */
package com.dorvilor.trackevent;

import android.os.AsyncTask;
import android.view.ViewGroup;

public class EventLocationTask extends AsyncTask<EventLocation, Void, EventLocation> {
	private ViewGroup rv;

	public EventLocationTask(ViewGroup rv) {
		this.rv = rv;
	}
	
	public ViewGroup getRv() {
		return rv;
	}



	public void setRv(ViewGroup rv) {
		this.rv = rv;
	}



	@Override
	protected EventLocation doInBackground(EventLocation... params) {
		return null;
	}



}
