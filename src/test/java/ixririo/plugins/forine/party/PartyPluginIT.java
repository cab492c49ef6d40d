/*
 * Integration tests that start the packaged plug-in in a separate proxy process through StandIn
 * and check the chat lines it prints. One test covers /party help for a player and for the
 * console. The other covers players quitting while they own, belong to, send or receive a party
 * invite.
 */
package ixririo.plugins.forine.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PartyPluginIT {

	@Test
	public void enablesAndAnswersHelpToPlayersOnly() throws Exception {
		// The proxy strips a leading slash, so "/party help" and a bare "party" are expected to
		// give the same 12 help lines.
		List<String> out = StandIn.run("join alice lobby", "alice party", "alice /party help", "console party");

		// 25 lines means two 12-line help listings plus the console's refusal.
		assertEquals(25, out.size());
		assertEquals("alice: §7/party kick <ник> - §aвыгнать игрока из party", out.get(11));
		assertEquals(out.subList(0, 12), out.subList(12, 24));
		assertEquals("console: §cВы не игрок", out.get(24));
	}

	@Test
	public void disconnectsEndPartiesAndDropInvites() throws Exception {
		List<String> out = StandIn.withParty("join dave lobby", "join erin lobby", "join fred lobby", "join gina lobby",
				"join hank lobby", "dave party erin", "erin p accept dave", "fred party gina", "gina party hank",
				"quit alice", "quit erin", "quit gina", "bob party list", "hank p accept gina");

		// alice owns the shared party and erin is the only member of dave's party. fred invited
		// gina and gina invited hank, so each quit is expected to reach the players left behind.
		assertTrue(out.containsAll(Arrays.asList("bob: §cЛидер вашей party покинул игру", "carol: §cЛидер вашей party покинул игру",
				"dave: §cИз вашей party вышел последний игрок", "fred: §cИгрок, которому вы отправили приглашение, вышел",
				"hank: §cПригласивший вас в party игрок вышел")));
		// bob's party ended with alice, and gina is gone, so hank's accept cannot find her.
		assertEquals(Arrays.asList("bob: §cВы не состоите в party", "hank: §cИгрок gina не найден"), out.subList(out.size() - 2, out.size()));
	}

}
