package ixririo.plugins.forine.settings.data;

public class Settings {

	private final boolean party;

	public Settings(boolean party) {
		this.party = party;
	}

	/**
	 * Whether the player takes party invites.
	 */
	public boolean isParty() {
		return party;
	}

}
