/*
 * Integration tests for /party and its subcommands. Each test sends console lines to a fresh proxy
 * process through StandIn and compares the printed chat lines. withParty prefixes lines that build
 * alice's party with bob and carol. run(settings, wait, ...) can store settings.yml first or keep
 * the process alive until timed invites fall due.
 */
package ixririo.plugins.forine.party.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import ixririo.plugins.forine.party.StandIn;

public class PartyCommandIT {

	@Test
	public void inviteRefusedBySettings() throws Exception {
		// refusing writes dave's offline UUID with party false to settings.yml, so the invite
		// fails. Joins print nothing, so this is the only line.
		List<String> out = StandIn.run(StandIn.refusing("dave"), 0, "join alice lobby", "join dave lobby", "alice party dave");

		assertEquals(Arrays.asList("alice: §cЭтот игрок не разрешает приглашать его в party"), out);
	}

	@Test
	public void invitesAcceptedIntoNewThenExistingPartyAndListed() throws Exception {
		List<String> out = StandIn.withParty("carol party list");

		// The invite reaches bob as a chat component, printed as JSON, whose two buttons run /p
		// accept alice and /p cancel alice.
		assertTrue(out.contains("bob: {\"extra\":[{\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/p accept alice\"},\"text\":\"§a[ПРИНЯТЬ]\"},"
				+ "{\"text\":\"       \"},{\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/p cancel alice\"},\"text\":\"§c[ОТКЛОНИТЬ]\"}],\"text\":\"       \"}"));
		// bob's accept creates the party, so alice gets the "now in one party" text, while carol's
		// accept adds her to it.
		assertTrue(out.contains("alice: §aИгрок bob принял приглашение, теперь вы в одной party"));
		assertTrue(out.contains("alice: §aИгрок carol принял приглашение, он в вашей party"));
		// The list header counts bob and carol against the limit of 5 and marks the asker.
		assertEquals(Arrays.asList("carol: §aParty игрока alice§7, 2/5 игроков", "carol: §7 - §abob", "carol: §7 - §acarol§7 (это вы)"),
				out.subList(out.size() - 3, out.size()));
	}

	@Test
	public void acceptJoinsOnlyAnOwnersPartyAndOnlyOne() throws Exception {
		// alice accepts carol's invite, so she is no longer an owner and bob's accept of her
		// fails. bob then joins carol's party, so his accept of dave's invite is refused.
		List<String> out = StandIn.run("join alice lobby", "join bob lobby", "join carol lobby", "join dave lobby", "alice party bob",
				"carol party alice", "dave party bob", "alice p accept carol", "bob p accept alice", "carol party bob", "bob p accept carol",
				"bob p accept dave");

		assertTrue(out.contains("bob: §cИгрок alice не является создателем party"));
		assertEquals("bob: §cВы уже состоите в party, выйдите, чтобы принять приглашение", out.get(out.size() - 1));
	}

	@Test
	public void warpMovesMembersToOwnersServer() throws Exception {
		// bob is only a member and is refused. alice's warp connects each member to her server,
		// games, and the proxy prints each switch as "name -> server".
		List<String> out = StandIn.withParty("bob party warp", "alice party warp");

		assertEquals(Arrays.asList("bob: §cВы не являетесь создателем party", "bob -> games", "carol -> games"),
				out.subList(out.size() - 3, out.size()));
	}

	@Test
	public void leaderMovesThePartyToTheNewOwner() throws Exception {
		// After leader, alice's quit leaves bob as owner with carol as his one member (1/5). bob's
		// disband then leaves carol with no party.
		List<String> out = StandIn.withParty("alice party leader bob", "quit alice", "carol party list", "bob party disband", "carol party list");

		assertTrue(out.contains("alice: §aТеперь bob - лидер party"));
		assertTrue(out.contains("carol: §aParty игрока bob§7, 1/5 игроков"));
		assertEquals(Arrays.asList("bob: §aParty распущена", "carol: §cВы не состоите в party"), out.subList(out.size() - 2, out.size()));
	}

	@Test
	public void onlyTheLatestFiledInviteExpiresAfterAMinute() throws Exception {
		// The 62-second wait lets the one-minute invite timer fire before the process stops. dave
		// refuses, so erin's invite to him is never filed. Exactly one timeout line is expected:
		// alice's latest invite, to carol. erin's latest, to bob, was accepted.
		List<String> out = StandIn.run(StandIn.refusing("dave"), 62_000, "join alice lobby", "join bob lobby", "join carol lobby",
				"join dave lobby", "join erin lobby", "alice party bob", "alice party carol", "erin party bob", "erin party dave",
				"bob p accept erin");

		assertTrue(out.contains("bob: §aТеперь вы в party игрока erin"));
		assertEquals(Arrays.asList("alice: §cИгрок carol слишком долго думал, приглашение отменено"),
				out.stream().filter(line -> line.contains("слишком долго")).collect(Collectors.toList()));
	}

	@Test
	public void cancelDeclinesTheInviteOnce() throws Exception {
		// After cancel the invite is gone, so both the later accept and the second cancel report
		// that alice never invited bob.
		List<String> out = StandIn.run("join alice lobby", "join bob lobby", "alice party bob", "bob p cancel alice",
				"bob p accept alice", "bob p cancel alice");

		assertEquals(Arrays.asList("alice: §cИгрок bob отклонил ваше приглашение", "bob: §aВы отклонили приглашение игрока alice",
				"bob: §cИгрок alice вас не приглашал", "bob: §cИгрок alice вас не приглашал"), out.subList(out.size() - 4, out.size()));
	}

	@Test
	public void lastMemberLeavingEndsTheParty() throws Exception {
		// The owner is told only after the last member, carol, leaves.
		List<String> out = StandIn.withParty("bob party leave", "carol party leave");

		assertEquals(Arrays.asList("bob: §aВы покинули party игрока alice", "carol: §aВы покинули party игрока alice",
				"alice: §eВаша party распущена, так как ушёл последний игрок"), out.subList(out.size() - 3, out.size()));
	}

	@Test
	public void disbandEndsTheParty() throws Exception {
		// Disband notifies each member before confirming to the owner; bob is then in no party.
		List<String> out = StandIn.withParty("alice party disband", "bob party list");

		assertEquals(Arrays.asList("bob: §eИгрок alice распустил party", "carol: §eИгрок alice распустил party",
				"alice: §aParty распущена", "bob: §cВы не состоите в party"), out.subList(out.size() - 4, out.size()));
	}

	@Test
	public void lastKickEndsTheParty() throws Exception {
		// The second kick removes the last member, which ends the party.
		List<String> out = StandIn.withParty("alice party kick bob", "alice party kick carol");

		assertEquals(Arrays.asList("bob: §aВас выгнали из party", "alice: §aВы выгнали игрока bob из party", "carol: §aВас выгнали из party",
				"alice: §eВаша party распущена, так как вы выгнали последнего игрока"), out.subList(out.size() - 4, out.size()));
	}

	@Test
	public void wrongUsage() throws Exception {
		// "a b c" has too many words and "foo alice" names a real player with an unknown
		// subcommand, so both give the usage hint. "foo zed" reports the missing player instead,
		// so the name is checked first.
		List<String> out = StandIn.run("join alice lobby", "alice party a b c", "alice party foo alice", "alice party foo zed");

		assertEquals(Arrays.asList("alice: §cНеверное использование. Введите /party help для получения списка команд",
				"alice: §cНеверное использование. Введите /party help для получения списка команд", "alice: §cИгрок zed не найден"), out);
	}

	@Test
	public void inviteRules() throws Exception {
		// ivan and mod hold forine.party.ignore. alice cannot invite ivan but mod can. dave cannot
		// invite bob, who is already in a party, and bob, as a member, cannot start his own.
		// Adding dave, erin and fred brings alice's party to 5, so inviting gina hits the limit.
		List<String> out = StandIn.withParty("join ivan lobby forine.party.ignore", "join mod lobby forine.party.ignore",
				"join dave lobby", "join erin lobby", "join fred lobby", "join gina lobby", "alice party zed", "alice party ivan", "mod party ivan",
				"dave party bob", "bob party dave", "alice party dave", "dave p accept alice", "alice party erin",
				"erin p accept alice", "alice party fred", "fred p accept alice", "alice party gina");

		assertTrue(out.containsAll(Arrays.asList("alice: §cИгрок zed не найден", "alice: §cДанному игроку нельзя отправить приглашение",
				"mod: §aПриглашение игроку ivan отправлено", "dave: §cЭтот игрок уже состоит в своей party",
				"bob: §cВы уже сами состоите в party, выйдите, чтобы создать свою")));
		assertEquals("alice: §cВ вашей party уже максимальное количество игроков - 5", out.get(out.size() - 1));
	}

	@Test
	public void partyRules() throws Exception {
		// dave is in no party, which gives six refusals. alice cannot leave the party she owns.
		// bob is not the owner, which gives three refusals. fred belongs to erin's party, and
		// alice is not counted as a member of her own, so kick fred, kick alice and leader alice
		// give three more. That makes 13 lines.
		List<String> out = StandIn.withParty("join dave lobby", "join erin lobby", "join fred lobby", "erin party fred",
				"fred p accept erin", "dave party leave", "dave party disband", "dave party list", "dave party warp",
				"dave party kick bob", "dave party leader bob", "alice party leave", "bob party disband", "bob party kick carol",
				"bob party leader carol", "alice party kick fred", "alice party kick alice", "alice party leader alice");

		List<String> expected = new ArrayList<>(Collections.nCopies(6, "dave: §cВы не состоите в party"));
		expected.add("alice: §cВы не можете покинуть party, так как являетесь её создателем");
		expected.addAll(Collections.nCopies(3, "bob: §cВы не являетесь создателем party"));
		expected.addAll(Collections.nCopies(3, "alice: §cЭтот игрок не состоит в вашей party"));
		assertEquals(expected, out.subList(out.size() - 13, out.size()));
	}

}
