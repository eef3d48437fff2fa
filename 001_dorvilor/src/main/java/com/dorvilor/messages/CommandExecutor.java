/*
 * Contract for socket commands. Because setService comes before execute, execute may rely on the
 * service being set.
 */
package com.dorvilor.messages;

import com.dorvilor.services.IArtisanService;

/**
 * A command received on the message socket. ArtisanMessageManager loads the class
 * com.dorvilor.messages.commands.&lt;Command&gt;ARImpl by name, through its public no-argument
 * constructor, then calls setService and execute.
 */
public interface CommandExecutor {

	void setService(IArtisanService service);

	void execute(ArtisanMessage message);
}
