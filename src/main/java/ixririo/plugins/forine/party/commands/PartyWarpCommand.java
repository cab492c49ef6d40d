package ixririo.plugins.forine.party.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import ixririo.plugins.forine.party.PartyPlugin;
import ixririo.plugins.forine.party.data.Party;

/**
 * Registers /fpartywarp, which /party warp dispatches for the party's owner: every member is
 * connected to the owner's server. A sender who owns no party has nothing done.
 */
public class PartyWarpCommand extends Command {

	public PartyWarpCommand() {
		super("fpartywarp");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		Party party = PartyPlugin.getInstance().getParties().get(sender);

		if (party != null) {
			for (ProxiedPlayer player : party.getPlayers()) {
				player.connect(party.getOwner().getServer().getInfo());
			}
		}
	}

}
