package ixririo.plugins.forine.party.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import ixririo.plugins.forine.party.StandIn;

public class PartyCommandIT {

	@Test
	public void inviteRefusedBySettings() throws Exception {
		List<String> out = StandIn.run(StandIn.refusing("dave"), 0, "join alice lobby", "join dave lobby", "alice party dave");

		assertEquals(Arrays.asList("alice: §cЭтот игрок не разрешает приглашать его в party"), out);
	}

	@Test
	public void invitesAcceptedIntoNewThenExistingPartyAndListed() throws Exception {
		List<String> out = StandIn.withParty("carol party list");

		assertTrue(out.contains("bob: {\"extra\":[{\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/p accept alice\"},\"text\":\"§a[ПРИНЯТЬ]\"},"
				+ "{\"text\":\"       \"},{\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/p cancel alice\"},\"text\":\"§c[ОТКЛОНИТЬ]\"}],\"text\":\"       \"}"));
		assertTrue(out.contains("alice: §aИгрок bob принял приглашение, теперь вы в одной party"));
		assertTrue(out.contains("alice: §aИгрок carol принял приглашение, он в вашей party"));
		assertEquals(Arrays.asList("carol: §aParty игрока alice§7, 2/5 игроков", "carol: §7 - §abob", "carol: §7 - §acarol§7 (это вы)"),
				out.subList(out.size() - 3, out.size()));
	}

	@Test
	public void warpMovesMembersToOwnersServer() throws Exception {
		List<String> out = StandIn.withParty("bob party warp", "alice party warp");

		assertEquals(Arrays.asList("bob: §cВы не являетесь создателем party", "bob -> games", "carol -> games"),
				out.subList(out.size() - 3, out.size()));
	}

	@Test
	public void leaderMovesThePartyToTheNewOwner() throws Exception {
		List<String> out = StandIn.withParty("alice party leader bob", "quit alice", "carol party list", "bob party disband", "carol party list");

		assertTrue(out.contains("alice: §aТеперь bob - лидер party"));
		assertTrue(out.contains("carol: §aParty игрока bob§7, 1/5 игроков"));
		assertEquals(Arrays.asList("bob: §aParty распущена", "carol: §cВы не состоите в party"), out.subList(out.size() - 2, out.size()));
	}

	@Test
	public void onlyTheLatestFiledInviteExpiresAfterAMinute() throws Exception {
		List<String> out = StandIn.run(StandIn.refusing("dave"), 62_000, "join alice lobby", "join bob lobby", "join carol lobby",
				"join dave lobby", "join erin lobby", "alice party bob", "alice party carol", "erin party bob", "erin party dave",
				"bob p accept erin");

		assertTrue(out.contains("bob: §aТеперь вы в party игрока erin"));
		assertEquals(Arrays.asList("alice: §cИгрок carol слишком долго думал, приглашение отменено"),
				out.stream().filter(line -> line.contains("слишком долго")).collect(Collectors.toList()));
	}

}
