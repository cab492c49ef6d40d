/*
 * Holds one pending party invitation: the sender, the recipient and its creation time in epoch
 * milliseconds, read from the system clock when constructed.
 */
package ixririo.plugins.forine.party.data;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Invite {

	private final ProxiedPlayer inviter;
	private final ProxiedPlayer invited;
	private final long timestamp;

	public Invite(ProxiedPlayer inviter, ProxiedPlayer invited) {
		this.inviter = inviter;
		this.invited = invited;
		this.timestamp = System.currentTimeMillis();
	}

	public ProxiedPlayer getInviter() {
		return inviter;
	}

	public ProxiedPlayer getInvited() {
		return invited;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
