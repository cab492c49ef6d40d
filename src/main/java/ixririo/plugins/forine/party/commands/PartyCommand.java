/*
 * Handles the /party command (alias /p) for players on the proxy. It picks a subcommand by
 * argument count and first word: help, disband, leave, list, warp, invite-by-nick, accept, cancel,
 * kick and leader. Parties live in the plugin's parties map, keyed by owner. Pending invites live
 * in the static INVITES map, keyed by inviter, so each inviter has at most one pending invite and
 * a new one replaces the old. invitePlayer schedules a one-minute expiry, then asks the settings
 * database whether the invitee allows invites, and stores and announces the invite only if so.
 * accept and cancel later consume that entry.
 */
package ixririo.plugins.forine.party.commands;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import ixririo.plugins.forine.party.PartyPlugin;
import ixririo.plugins.forine.party.data.Invite;
import ixririo.plugins.forine.party.data.Party;
import ixririo.plugins.forine.settings.data.SettingsDatabase;

public class PartyCommand extends Command {

	public PartyCommand() {
		// Registers the name "party" with a null permission, so any player may run it, and "p" as
		// the alias that the clickable invite buttons use.
		super("party", null, "p");
	}

	/**
	 * Maps inviter to their pending invite. Because it is keyed by inviter, accept and cancel look
	 * it up by the nick the invitee types, then check that it names them.
	 */
	public static final Map<ProxiedPlayer, Invite> INVITES = new HashMap<>();

	/**
	 * The "§7" lines print as blank separators between the groups of commands.
	 */
	private void sendHelp(CommandSender sender) {
		sender.sendMessage(
				"§7/party <ник> - §aсоздать или пригласить игрока в party"
		);
		sender.sendMessage("§7");
		sender.sendMessage("§7/party leave - §aвыйти из party");
		sender.sendMessage("§7/party list - §aпоказать список игроков в party");
		sender.sendMessage("§7/party help - §aпоказать доступные команды");
		sender.sendMessage("§7/party accept <ник> - §aпринять приглашение от игрока и вступить в его party");
		sender.sendMessage("§7/party cancel <ник> - §aотменить приглашение от игрока в party");
		sender.sendMessage("§7");
		sender.sendMessage("§7/party disband - §aраспустить party");
		sender.sendMessage("§7/party warp - §aтелепортировать всех игроков в party к себе на сервер");
		sender.sendMessage("§7/party leader <ник> - §aсделать игрока главным в party");
		sender.sendMessage("§7/party kick <ник> - §aвыгнать игрока из party");
	}

	private void sendError(CommandSender sender) {
		sender.sendMessage("§cНеверное использование. Введите /party help для получения списка команд");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// Console and other non-player senders are rejected, because every branch below needs a
		// ProxiedPlayer.
		if (!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage("§cВы не игрок");
			return;
		}

		ProxiedPlayer player = (ProxiedPlayer) sender;

		// Zero arguments show help, one selects a subcommand or is treated as a nick to invite,
		// two give a subcommand plus a target nick, and anything longer is a usage error.
		if (args.length == 0) {
			sendHelp(sender);
		} else if (args.length == 1) {
			switch (args[0]) {
				case "help": {
					sendHelp(sender);
				}
				break;
				case "disband": {
					Party party = PartyPlugin.getInstance().getParty(player);

					if (party != null) {
						if (party.getOwner() == player) {
							// Only the map entry is removed; the party object still holds its
							// members, so the loop below can notify them.
							PartyPlugin.getInstance().getParties().remove(player);

							for (ProxiedPlayer otherPlayer : party.getPlayers()) {
								otherPlayer.sendMessage("§eИгрок " + player.getName() + " распустил party");
							}

							player.sendMessage("§aParty распущена");
						} else {
							player.sendMessage("§cВы не являетесь создателем party");
						}
					} else {
						player.sendMessage("§cВы не состоите в party");
					}
				}
				break;
				case "leave": {
					Party party = PartyPlugin.getInstance().getParty(player);

					if (party != null) {
						// The owner has to disband the party or hand over leadership with "leader"
						// before they can leave.
						if (party.getOwner() == player) {
							player.sendMessage("§cВы не можете покинуть party, так как являетесь её создателем");
						} else {
							party.getPlayers().remove(player);

							player.sendMessage("§aВы покинули party игрока " + party.getOwner().getName());

							// A party is dissolved once it has no members. For example, an owner
							// with one member becomes an empty list of size 0 when that member
							// leaves, and the map entry is dropped.
							if (party.getPlayers().size() == 0) {
								PartyPlugin.getInstance().getParties().remove(party.getOwner());

								party.getOwner().sendMessage("§eВаша party распущена, так как ушёл последний игрок");
							}
						}
					} else {
						player.sendMessage("§cВы не состоите в party");
					}
				}
				break;
				case "list": {
					Party party = PartyPlugin.getInstance().getParty(player);

					if (party != null) {
						// The count covers members only, not the owner. An owner with two members
						// shows "2/" followed by the limit.
						player.sendMessage(
								"§aParty игрока " + party.getOwner().getName() + "§7" +
										(party.getOwner() == player ? " (это вы)" : "") +
										", " + party.getPlayers().size() + "/" + party.getLimit() + " игроков"
						);

						for (ProxiedPlayer otherPlayer : party.getPlayers()) {
							player.sendMessage("§7 - §a" + otherPlayer.getName() + (otherPlayer == player ? "§7 (это вы)" : ""));
						}
					} else {
						player.sendMessage("§cВы не состоите в party");
					}
				}
				break;
				case "warp": {
					Party party = PartyPlugin.getInstance().getParty(player);

					if (party != null) {
						if (party.getOwner() == player) {
							// Warping is delegated by running the separate "fpartywarp" command as
							// the owner.
							BungeeCord.getInstance().getPluginManager().dispatchCommand(player, "fpartywarp");
						} else {
							player.sendMessage("§cВы не являетесь создателем party");
						}
					} else {
						player.sendMessage("§cВы не состоите в party");
					}
				}
				break;
				default: {
					// Checks run in order: invitee online, not self, ignore permission, invitee
					// not already in a party. Then the inviter must either have no party or own
					// one that is not full.
					String nick = args[0];

					ProxiedPlayer invited = BungeeCord.getInstance().getPlayer(nick);

					if (invited != null) {
						if (invited == player) {
							player.sendMessage("§cНельзя пригласить самого себя");
							return;
						}

						String perm = "forine.party.ignore";

						// A player holding the ignore permission can only be invited by someone
						// who also holds it.
						if (invited.hasPermission(perm) && !player.hasPermission(perm)) {
							player.sendMessage("§cДанному игроку нельзя отправить приглашение");
							return;
						}

						if (PartyPlugin.getInstance().getParty(invited) != null) {
							player.sendMessage("§cЭтот игрок уже состоит в своей party");
							return;
						}

						Party party = PartyPlugin.getInstance().getParty(player);

						if (party != null) {
							if (party.getOwner() == player) {
								if (party.full()) {
									player.sendMessage("§cВ вашей party уже максимальное количество игроков - " + party.getLimit());
								} else {
									invitePlayer(player, invited);
								}
							} else {
								player.sendMessage("§cВы уже сами состоите в party, выйдите, чтобы создать свою");
							}
						} else {
							// No party is created here; it is created when the invite is accepted.
							invitePlayer(player, invited);
						}
					} else {
						player.sendMessage("§cИгрок " + nick + " не найден");
					}
				}
			}
		} else if (args.length == 2) {
			String nick = args[1];
			// The target is resolved before the subcommand is checked, so an unknown subcommand
			// with an offline nick reports "not found" rather than a usage error.
			ProxiedPlayer other = BungeeCord.getInstance().getPlayer(nick);

			if (other == null) {
				player.sendMessage("§cИгрок " + nick + " не найден");
				return;
			}

			switch (args[0]) {
				case "accept": {
					Invite invite = INVITES.get(other);

					if (invite != null && invite.getInvited() == player) {
						// A player belongs to one party at a time, so the invite waits until they
						// leave theirs.
						if (PartyPlugin.getInstance().getParty(player) != null) {
							player.sendMessage("§cВы уже состоите в party, выйдите, чтобы принять приглашение");
							return;
						}

						// The invite is consumed before the inviter's party is examined, so if the
						// party turns out full or not theirs, the invitee needs a fresh invite.
						INVITES.remove(other);

						Party party = PartyPlugin.getInstance().getParty(other);

						if (party == null) {
							party = new Party(other);
							party.getPlayers().add(player);

							// The inviter key is the same player as other, because INVITES is
							// keyed by the inviter and the invite was found under other.
							PartyPlugin.getInstance().getParties().put(invite.getInviter(), party);

							other.sendMessage("§aИгрок " + player.getName() + " принял приглашение, теперь вы в одной party");
							player.sendMessage("§aТеперь вы в party игрока " + other.getName());

						} else if (party.getOwner() != other) {
							// The inviter has since become a member of a party, so it is not theirs to join.
							player.sendMessage("§cИгрок " + other.getName() + " не является создателем party");
						} else {
							// full() is checked again at accept time, because members may have
							// joined since the invite was sent.
							if (party.full()) {
								player.sendMessage("§cВ party игрока уже " + other.getName() + " недостаточно места");
							} else {
								party.getPlayers().add(player);

								other.sendMessage("§aИгрок " + player.getName() + " принял приглашение, он в вашей party");
								player.sendMessage("§aТеперь вы в party игрока " + other.getName());
							}
						}
					} else {
						player.sendMessage("§cИгрок " + other.getName() + " вас не приглашал");
					}
				}
				break;
				case "kick": {
					Party party = PartyPlugin.getInstance().getParty(player);

					if (party != null) {
						if (party.getOwner() == player) {
							// Same ownership and membership test as "leader" below: the target
							// must be found in this exact party object.
							Party otherParty = PartyPlugin.getInstance().getParty(other);

							// Comparing by reference means the target must be in this exact party.
							// The owner is not one of its members and cannot kick themselves.
							if (otherParty == party && other != player) {
								party.getPlayers().remove(other);

								other.sendMessage("§aВас выгнали из party");

								// Kicking the last member dissolves the party, and the owner gets
								// the dissolution notice instead of the kick confirmation.
								if (party.getPlayers().size() == 0) {
									PartyPlugin.getInstance().getParties().remove(party.getOwner());

									party.getOwner().sendMessage("§eВаша party распущена, так как вы выгнали последнего игрока");
								} else {
									player.sendMessage("§aВы выгнали игрока " + other.getName() + " из party");
								}
							} else {
								player.sendMessage("§cЭтот игрок не состоит в вашей party");
							}
						} else {
							player.sendMessage("§cВы не являетесь создателем party");
						}
					} else {
						player.sendMessage("§cВы не состоите в party");
					}
				}
				break;
				case "cancel": {
					Invite invite = INVITES.get(other);

					if (invite != null && invite.getInvited() == player) {
						// Removing the entry also keeps the pending one-minute timer silent,
						// because its remove(inviter, invite) will then find nothing.
						INVITES.remove(other);

						other.sendMessage("§cИгрок " + player.getName() + " отклонил ваше приглашение");

						player.sendMessage("§aВы отклонили приглашение игрока " + other.getName());
					} else {
						player.sendMessage("§cИгрок " + other.getName() + " вас не приглашал");
					}
				}
				break;
				case "leader": {
					Party party = PartyPlugin.getInstance().getParty(player);

					if (party != null) {
						if (party.getOwner() == player) {
							Party otherParty = PartyPlugin.getInstance().getParty(other);

							if (otherParty == party && other != player) {
								// getPlayers() holds members only, so the new owner is moved out
								// of it and the old owner is added back as a member.
								// The parties map is keyed by owner, so the entry moves with it.
								party.setOwner(other);
								// remove(player) returns this same party, which is stored again
								// under the new owner.
								PartyPlugin.getInstance().getParties().put(other, PartyPlugin.getInstance().getParties().remove(player));

								party.getPlayers().remove(other);
								party.getPlayers().add(player);

								player.sendMessage("§aТеперь " + other.getName() + " - лидер party");
								other.sendMessage("§aТеперь вы - лидер party");
							} else {
								player.sendMessage("§cЭтот игрок не состоит в вашей party");
							}
						} else {
							player.sendMessage("§cВы не являетесь создателем party");
						}
					} else {
						player.sendMessage("§cВы не состоите в party");
					}
				}
				break;
				// Unknown two-argument subcommands fall through to the usage error.
				default:
					sendError(sender);
			}
		} else {
			// Three or more arguments match no command form.
			sendError(sender);
		}
	}

	/**
	 * Callers have already checked that the invitee is online, is not the inviter and has no
	 * party, and that the inviter has no party or owns one with room.
	 */
	private void invitePlayer(ProxiedPlayer inviter, ProxiedPlayer invited) {
		// The invite is stored only once the invitee's settings allow it.
		Invite invite = new Invite(inviter, invited);

		// The expiry is scheduled before the settings are read, so it runs even when the invite is
		// never stored; then remove returns false and nothing is sent.
		BungeeCord.getInstance().getScheduler().schedule(
				PartyPlugin.getInstance(),
				() -> {
					// Messages only if this very invite was still pending after one minute, not
					// a newer invite from the same inviter.
					if (INVITES.remove(inviter, invite)) {
						inviter.sendMessage("§cИгрок " + invited.getName() + " слишком долго думал, приглашение отменено");
					}
				},
				1,
				TimeUnit.MINUTES
		);

		SettingsDatabase.modifySettings(
				invited,
				settings -> {
					if (settings.isParty()) {
						// put replaces any earlier invite from this inviter. An earlier invitee
						// who then tries to accept finds the new invite, which names someone else,
						// and is told they were not invited.
						INVITES.put(inviter, invite);

						inviter.sendMessage("§aПриглашение игроку " + invited.getName() + " отправлено");

						invited.sendMessage("§eИгрок " + inviter.getName() + " приглашает вас в свою party");
						invited.sendMessage("§eВведите /p accept " + inviter.getName() + ", чтобы принять приглашение");
						invited.sendMessage("§eВведите /p cancel " + inviter.getName() + ", чтобы отклонить пришлашение");

						invited.sendMessage("§eИли нажмите на кнопки ниже:");

						// The first padding component is the parent, and the buttons hang off it
						// via setExtra, so one chat line is sent. Clicking a button runs the same
						// /p accept or /p cancel that the text above describes.
						TextComponent spaces = new TextComponent("       ");

						TextComponent accept = new TextComponent("§a[ПРИНЯТЬ]");
						accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/p accept " + inviter.getName()));

						TextComponent between = new TextComponent("       ");

						TextComponent cancel = new TextComponent("§c[ОТКЛОНИТЬ]");
						cancel.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/p cancel " + inviter.getName()));

						spaces.setExtra(Arrays.asList(accept, between, cancel));

						invited.sendMessage(spaces);
					} else {
						// The invite object is discarded here; its scheduled expiry finds no entry
						// and stays silent.
						inviter.sendMessage("§cЭтот игрок не разрешает приглашать его в party");
					}

					return false;
				}
		);
	}

}
