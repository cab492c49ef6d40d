/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It opens no network connection: it
 * loads plugins/*.jar through the API's own PluginManager and drives players, servers and the
 * console from lines on standard input (see README.md). Members that the plug-in and the
 * PluginManager call do real work; the rest throw UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");

	private final PluginManager pluginManager = new PluginManager(this);

	/**
	 * One thread runs the console lines and the scheduled tasks in turn, as they fall due.
	 */
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	private final Map<String, ProxiedPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private final Map<String, ServerInfo> servers = new HashMap<>();

	private final CommandSender console = stub(CommandSender.class, new Sender("console", null));

	private final TaskScheduler scheduler = stub(TaskScheduler.class, (proxy, method, args) -> {
		if (method.getName().equals("schedule") && args.length == 4) {
			Runnable task = (Runnable) args[1];
			// Unlike BungeeCord, this scheduler accepts only the four-argument schedule call and
			// ignores the plugin argument. The returned task throws on every call, cancel
			// included, so a scheduled task cannot be cancelled here.
			executor.schedule(() -> run(task), (Long) args[2], (TimeUnit) args[3]);
			return stub(ScheduledTask.class, BungeeCord::unsupported);
		}
		return unsupported(proxy, method, args);
	});

	/**
	 * Command logging is fixed on here, whereas BungeeCord reads it from config.yml; every other
	 * config call throws.
	 */
	private final ProxyConfig config = stub(ProxyConfig.class, (proxy, method, args) ->
			method.getName().equals("isLogCommands") ? true : unsupported(proxy, method, args));

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));

		BungeeCord bungee = new BungeeCord();
		ProxyServer.setInstance(bungee);

		bungee.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		bungee.executor.execute(() -> bungee.run(() -> {
			bungee.pluginManager.detectPlugins(bungee.getPluginsFolder());
			bungee.pluginManager.loadPlugins();
			bungee.pluginManager.enablePlugins();
		}));

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split(" +", 2);
			bungee.executor.execute(() -> bungee.run(() -> bungee.handle(words[0], words.length > 1 ? words[1] : "")));
		}

		// Stops once the lines read so far have run; tasks still waiting are dropped.
		bungee.executor.execute(bungee.executor::shutdown);
	}

	private void handle(String first, String rest) {
		switch (first) {
			case "join": {
				String[] words = rest.split(" ");
				Sender sender = new Sender(words[0], new HashSet<>(Arrays.asList(words).subList(2, words.length)));
				sender.server = getServerInfo(words[1]);
				players.put(words[0], stub(ProxiedPlayer.class, sender));
			}
			break;
			case "quit": {
				pluginManager.callEvent(new PlayerDisconnectEvent(players.get(rest)));
				players.remove(rest);
			}
			break;
			default: {
				CommandSender sender = first.equals("console") ? console : players.get(first);
				if (sender == null || !pluginManager.dispatchCommand(sender, rest.replaceFirst("^/", ""))) {
					logger.warning("Not a player or not a command: " + first + " " + rest);
				}
			}
		}
	}

	private void run(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Task failed", e);
		}
	}

	/**
	 * A player, or the console when permissions is null: the console holds every permission.
	 */
	private static class Sender implements InvocationHandler {

		private final String name;
		private final Set<String> permissions;
		private ServerInfo server;

		Sender(String name, Set<String> permissions) {
			this.name = name;
			this.permissions = permissions;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
				case "getName":
					return name;
				case "sendMessage": {
					Object message = args[args.length - 1];
					System.out.println(name + ": " + (message instanceof String ? message : ComponentSerializer.toString(message)));
					return null;
				}
				case "hasPermission":
					return permissions == null || permissions.contains((String) args[0]);
				case "getUniqueId":
					return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
				case "getServer":
					return stub(Server.class, (p, m, a) -> m.getName().equals("getInfo") ? server : unsupported(p, m, a));
				case "connect": {
					if (args.length == 1 && args[0] instanceof ServerInfo) {
						server = (ServerInfo) args[0];
						System.out.println(name + " -> " + server.getName());
						return null;
					}
				}
			}
			return unsupported(proxy, method, args);
		}

	}

	/**
	 * Makes an instance of the interface whose calls go to the handler; a proxy equals only itself.
	 */
	private static <T> T stub(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return type.getSimpleName() + "@" + System.identityHashCode(proxy);
				default:
					return handler.invoke(proxy, method, args);
			}
		}));
	}

	private static Object unsupported(Object proxy, Method method, Object[] args) {
		throw new UnsupportedOperationException(method.toString());
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		// An unknown name creates a server whose only working call is getName, whereas BungeeCord
		// gives null for a server absent from its config.
		return servers.computeIfAbsent(name, n -> stub(ServerInfo.class, (proxy, method, args) ->
				method.getName().equals("getName") ? n : unsupported(proxy, method, args)));
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Returns the key itself and ignores args, whereas BungeeCord looks the key up in its
		// message bundle and formats it with args.
		return name;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, whereas BungeeCord returns the disabled commands listed in its
		// config.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(String reason) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}

}
