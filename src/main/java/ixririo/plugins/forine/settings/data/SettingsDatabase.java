package ixririo.plugins.forine.settings.data;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Predicate;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import ixririo.plugins.forine.party.PartyPlugin;

/**
 * Player settings in settings.yml in the plug-in's data folder, keyed by each player's UUID.
 */
public class SettingsDatabase {

	/**
	 * Hands the player's stored settings, or the defaults when none are stored, to the modifier,
	 * and writes them back when it returns true.
	 */
	public static void modifySettings(ProxiedPlayer player, Predicate<Settings> modifier) {
		File file = new File(PartyPlugin.getInstance().getDataFolder(), "settings.yml");
		ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
		String key = player.getUniqueId() + ".party";

		try {
			Configuration config = file.exists() ? yaml.load(file) : new Configuration();
			Settings settings = new Settings(config.getBoolean(key, true));

			if (modifier.test(settings)) {
				config.set(key, settings.isParty());

				file.getParentFile().mkdirs();
				yaml.save(config, file);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
