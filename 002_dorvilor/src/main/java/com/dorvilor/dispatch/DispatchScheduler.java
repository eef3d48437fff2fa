package com.dorvilor.dispatch;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.UserProfileUpdatedEvent;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DispatchScheduler {
	 private Timer timer;
	 private String serverUrl;
	 private boolean running;
	  private IArtisanService service = null;
	  // Uploads run one at a time, so each reads the store after the last one removed what it sent.
	  private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
	  
	  public DispatchScheduler(IArtisanService service)
	  {
	    this.service = service;
	  }
	 
	  public final Future<?> submitDispatch()
	  {
	    // Each call queues a new AnalyticsUploader behind the ones before it, using serverUrl from
	    // the last start.
	    return this.uploadExecutor.submit(new AnalyticsUploader(this.serverUrl,this.service));
	  }

	  public final synchronized void stop()
	  {
	    if (this.running)
	    {
	      this.timer.cancel();
	      this.running = false;
	      this.timer = null;
	      EventBus.unregister(this);
	    }
	  }

	  public final synchronized void start(String appId, String appVersion, String serverUrl, int periodInSeconds)
	  {
	    // Does nothing while running, on any null argument, or when the period is not positive.
	    // appId and appVersion are only checked, never stored.
	    if ((appId == null) || (appVersion == null) || (serverUrl == null) || (periodInSeconds <= 0) || (this.running)) {
	      return;
	    }
	    this.serverUrl = serverUrl;
	    this.running = true;

	    // Seconds to milliseconds, so 60 becomes 60000. Periods above 2147483 seconds overflow
	    // int.
	    final int periodMillis = periodInSeconds * 1000;

	    if (this.timer != null)
	    {
	      this.timer.cancel();
	      this.timer = null;
	    }

	    this.timer = new Timer();
	    // The first dispatch fires at once (delay 0), then once per period.
	    this.timer.scheduleAtFixedRate(new TimerTask()
	    {
	      public final void run()
	      {
	        ArtisanDebug.d("firing analytics dispatch with period: " + periodMillis);
	        DispatchScheduler.this.submitDispatch();
	      }
	    }
	    , 0L, periodMillis);

	    long delayMillis = this.service.getAnalyticsManager().getAnalyticsProperty().getTracerDelay();
	    Date tracerDate = new Date(new Date().getTime() + delayMillis);
	    // The same timer fires one extra dispatch after the tracer delay, so stop cancels it too.
	    this.timer.schedule(new TimerTask()
	    {
	      public final void run()
	      {
	        DispatchScheduler.this.submitDispatch();
	      }
	    }
	    , tracerDate);

	    // Profile-update events trigger an immediate dispatch until stop unregisters.
	    EventBus.register(this);
	  }

	  @Subscribe
	  public final void onUserProfileUpdated(UserProfileUpdatedEvent event)
	  {
	    submitDispatch();
	  }

}
