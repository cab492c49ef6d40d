package ixririo.plugins.forine.party;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.BungeeCord;

/**
 * Runs the stand-in proxy from stubs/ as a java process of its own in a new folder whose plugins/
 * holds the packaged plug-in, writes it console lines and returns what it printed.
 */
public final class StandIn {

	/**
	 * Lines that make alice's party with bob and carol; alice is on games, they are on lobby.
	 */
	public static final String[] PARTY = {
			"join alice games", "join bob lobby", "join carol lobby",
			"alice party bob", "bob p accept alice", "alice party carol", "carol p accept alice"
	};

	public static List<String> run(String... lines) throws Exception {
		return run(null, 0, lines);
	}

	public static List<String> withParty(String... lines) throws Exception {
		return run(null, 0, Stream.concat(Arrays.stream(PARTY), Arrays.stream(lines)).toArray(String[]::new));
	}

	/**
	 * Stores settings.yml first when settings is not null, and keeps the input open for waitMillis
	 * after the lines, so that scheduled tasks fall due.
	 */
	public static List<String> run(String settings, long waitMillis, String... lines) throws Exception {
		Path jar = Paths.get(System.getProperty("party.jar"));
		Path folder = Files.createTempDirectory(jar.getParent(), "proxy");
		Path data = Files.createDirectories(folder.resolve("plugins/Party"));
		Files.copy(jar, folder.resolve("plugins/party.jar"));
		if (settings != null) {
			Files.write(data.resolve("settings.yml"), settings.getBytes(StandardCharsets.UTF_8));
		}

		String proxy = Paths.get(BungeeCord.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", proxy)
				.directory(folder.toFile())
				.redirectError(folder.resolve("proxy.log").toFile())
				.start();

		try (Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
			input.write(String.join("\n", lines) + "\n");
			input.flush();
			Thread.sleep(waitMillis);
		}

		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			return output.lines().collect(Collectors.toList());
		}
	}

	/**
	 * settings.yml in which the player refuses party invites.
	 */
	public static String refusing(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) + ":\n  party: false\n";
	}

}
