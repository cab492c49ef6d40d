package ixririo.plugins.forine.party;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PartyPluginIT {

	@Test
	public void enablesAndAnswersHelpToPlayersOnly() throws Exception {
		List<String> out = StandIn.run("join alice lobby", "alice party", "alice /party help", "console party");

		assertEquals(25, out.size());
		assertEquals("alice: §7/party kick <ник> - §aвыгнать игрока из party", out.get(11));
		assertEquals(out.subList(0, 12), out.subList(12, 24));
		assertEquals("console: §cВы не игрок", out.get(24));
	}

}
