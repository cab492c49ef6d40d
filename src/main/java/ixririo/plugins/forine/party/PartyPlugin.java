/*
 * Tracks every party on the proxy in a map keyed by its owner. At enable it sets the static
 * instance, registers both party commands and registers itself as listener. On disconnect it first
 * tries the player as an owner, then as a member, and finally clears invites the player sent or
 * received. Membership lookups scan all parties, so member-based queries cost time in proportion
 * to the party count.
 */
package ixririo.plugins.forine.party;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

import ixririo.plugins.forine.party.commands.PartyCommand;
import ixririo.plugins.forine.party.commands.PartyWarpCommand;
import ixririo.plugins.forine.party.data.Invite;
import ixririo.plugins.forine.party.data.Party;

public class PartyPlugin extends Plugin implements Listener {

	private static PartyPlugin instance;

	private final Map<ProxiedPlayer, Party> parties = new HashMap<>();

	/**
	 * Compares by reference and returns the first party whose owner or member list holds the
	 * player, or null when none does.
	 */
	public Party getParty(ProxiedPlayer player) {
		for (Party party : this.parties.values()) {
			if (party.getOwner() == player || party.getPlayers().contains(player)) {
				return party;
			}
		}

		return null;
	}

	@Override
	public void onEnable() {
		instance = this;

		BungeeCord.getInstance().getPluginManager().registerCommand(this, new PartyCommand());
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new PartyWarpCommand());

		BungeeCord.getInstance().getPluginManager().registerListener(this, this);
	}

	@EventHandler
	public void onPlayerDisconnect(PlayerDisconnectEvent e) {
		// An owner leaving disbands the party
		Party party = this.parties.remove(e.getPlayer());
		if (party != null) {
			for (ProxiedPlayer player : party.getPlayers()) {
				player.sendMessage("§cЛидер вашей party покинул игру");
			}
		} else {
			// The player owns no party, so look for one where they are only a member.
			party = getParty(e.getPlayer());
			if (party != null) {
				party.getPlayers().remove(e.getPlayer());

				// Disband the party once its last member is gone
				if (party.getPlayers().size() == 0) {
					// Removing the owner's key makes the party unreachable; an owner with members
					// left keeps it.
					this.parties.remove(party.getOwner());

					party.getOwner().sendMessage("§cИз вашей party вышел последний игрок");
				}
			}
		}

		// Drop pending invites involving the leaving player
		Iterator<Invite> i = PartyCommand.INVITES.values().iterator();
		while (i.hasNext()) {
			Invite invite = i.next();
			if (invite.getInvited().equals(e.getPlayer())) {
				invite.getInviter().sendMessage("§cИгрок, которому вы отправили приглашение, вышел");
				// Removing through the iterator lets entries go while the values are still being
				// walked.
				i.remove();
			} else if (invite.getInviter().equals(e.getPlayer())) {
				invite.getInvited().sendMessage("§cПригласивший вас в party игрок вышел");
				i.remove();
			}
		}
	}

	public static PartyPlugin getInstance() {
		return instance;
	}

	/**
	 * Returns the live map, so changes made through it alter lookups and disconnect handling.
	 */
	public Map<ProxiedPlayer, Party> getParties() {
		return parties;
	}

}
