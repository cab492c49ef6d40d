/*
 * A party whose owner can be replaced, held apart from a live member list. The owner is not
 * counted, so full() is true once five members join.
 */
package ixririo.plugins.forine.party.data;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Party {

	private ProxiedPlayer owner;
	private final List<ProxiedPlayer> players = new ArrayList<>(5);

	public Party(ProxiedPlayer owner) {
		this.owner = owner;
	}

	public int getLimit() {
		return 5;
	}

	public boolean full() {
		return this.players.size() >= getLimit();
	}

	public ProxiedPlayer getOwner() {
		return owner;
	}

	public List<ProxiedPlayer> getPlayers() {
		return players;
	}

	public void setOwner(ProxiedPlayer owner) {
		this.owner = owner;
	}

}
