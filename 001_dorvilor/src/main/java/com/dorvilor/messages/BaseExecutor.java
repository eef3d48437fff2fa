/*
 * Stores the service for subclasses, leaving only execute to implement. getService returns null
 * until setService has been called.
 */
package com.dorvilor.messages;

import com.dorvilor.services.IArtisanService;

/**
 * Base of the socket commands: keeps the service that setService hands over.
 */
public abstract class BaseExecutor implements CommandExecutor {

	private IArtisanService service;

	@Override
	public void setService(IArtisanService service) {
		this.service = service;
	}

	public IArtisanService getService() {
		return service;
	}

	@Override
	public abstract void execute(ArtisanMessage message);
}
