/*
 * Detects a second anticheat plugin at runtime and talks to its API only through reflection, so
 * there is no compile-time dependency on it. detect() must run first: it fills the volatile state
 * fields that the other methods read, and until it has run, present is false and most methods
 * return early. applyAutomaticRuntimeIfNeeded and revertAutomaticRuntimeIfGrimAbsent then switch
 * the runtime mode stored in config. subscribeCombatFeed binds reflective proxy handlers, or a
 * Bukkit listener, so that each flag or punishment the other plugin raises is sorted by check name
 * and passed into PlayerData. Client brand, platform and connection values are pulled per player
 * through the user object that getGrimUser returns.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public final class GrimBridge {

    /**
     * Plugin names looked up in array order through the plugin manager in detect(). The first one
     * that resolves to an enabled plugin wins, and later names are not consulted.
     */
    private static final String[] grimPluginNames = {
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))
    };

    /**
     * Fully qualified class names. isApiClassPresent probes them without initializing them, and
     * findApiInstance loads them to pull an API object from static getters or static fields.
     */
    private static final String[] grimApiClassNames = {
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))
    };

    /**
     * Owning plugin. It supplies config, the logger, the runtime mode, the config manager,
     * per-player PlayerData, the replay manager and the message prefix.
     */
    private final Main plugin;

    /**
     * True once detect() has found either an enabled matching plugin or a loadable API class.
     * Every feed and sync method returns early while it is false.
     */
    private volatile boolean present;
    /**
     * Name reported by the matched plugin. It stays null when presence came only from an API
     * class, so readers substitute a default label.
     */
    private volatile String detectedPluginName;
    /**
     * Never null after detect(). It falls back to a default string when neither the plugin
     * description nor the API yields a version.
     */
    private volatile String detectedVersion;
    /**
     * API object found reflectively. It can be null even when present is true, and then only the
     * Bukkit event fallback can feed flags.
     */
    private volatile Object api;
    /**
     * Mirrors api != null as computed in detect(). getGrimUser checks it before touching the API.
     */
    private volatile boolean apiReady;

    public GrimBridge(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the result in local variables and assigns all five fields only at the end, so callers
     * see the old state until the scan finishes. Detection has three stages: named lookup, then a
     * scan of all plugins, then an API-class probe. Returns whether anything was found.
     */
    public boolean detect() {
        boolean found = false;
        String name = null;
        String version = null;

        for (String pn : grimPluginNames) {
            Plugin p = Bukkit.getPluginManager().getPlugin(pn);
            // A plugin that is loaded but disabled is treated as absent, and the loop moves on to
            // the next name.
            if (p != null && p.isEnabled()) {
                found = true;
                name = p.getName();
                // Reading the description is wrapped so that an error there still counts as found,
                // just with a fallback version string.
                try {
                    version = p.getDescription().getVersion();
                } catch (Throwable ignored) {
                    version = new String(decryptString(""));
                }
                // The break keeps the first match in array order. The fallback scan below runs
                // only when no named lookup matched.
                break;
            }
        }

        // Fall back to scanning all enabled plugins by name and main class
        if (!found) {
            // Walks every registered plugin and skips null or disabled entries. It matches on name
            // or main-class text for plugins installed under a name that is not in the list.
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                if (p == null || !p.isEnabled()) {
                    continue;
                }
                // A null name is replaced before matching, so the contains calls below never see
                // null. The name is lowercased with Locale.ROOT so that matching does not depend
                // on the server locale.
                String pn = p.getName() == null ? new String(decryptString("")) : p.getName().toLowerCase(Locale.ROOT);
                String main = new String(decryptString(""));
                try {
                    // String.valueOf turns a null main class into the text "null" instead of
                    // throwing. If the description itself throws, the default assigned just above
                    // is kept.
                    main = String.valueOf(p.getDescription().getMain()).toLowerCase(Locale.ROOT);
                } catch (Throwable ignored) {
                }
                // One substring test on the lowercased name and two on the lowercased main class.
                // Any single hit counts as a match.
                if (pn.contains(new String(decryptString(""))) || main.contains(new String(decryptString(""))) || main.contains(new String(decryptString("")))) {
                    found = true;
                    name = p.getName();
                    try {
                        version = p.getDescription().getVersion();
                    } catch (Throwable ignored) {
                        version = new String(decryptString(""));
                    }
                    break;
                }
            }
        }

        Object api = null;
        boolean apiReady = false;
        // An API class on the classpath alone is enough to set found, even with no matching
        // plugin. In that case present becomes true while detectedPluginName stays null.
        if (found || isApiClassPresent()) {
            found = true;
            api = findApiInstance();
            apiReady = api != null;

            // The API is asked for a version only when none was read or the fallback string was
            // stored. readApiVersion may return null, and the default is then applied below.
            if (version == null || new String(decryptString("")).equals(version)) {
                version = readApiVersion(api);
            }
        }

        this.present = found;
        this.detectedPluginName = name;
        // Guarantees a non-null version for the log and broadcast text.
        this.detectedVersion = version != null ? version : new String(decryptString(""));
        this.api = api;
        this.apiReady = apiReady;
        return found;
    }

    /**
     * Class.forName with initialize=false checks that a class can be loaded through this class's
     * loader without running its static initializers. Any Throwable, including linkage errors,
     * means that name is absent, and the probe moves on to the next one.
     */
    private static boolean isApiClassPresent() {
        for (String cn : grimApiClassNames) {
            try {
                Class.forName(cn, false, GrimBridge.class.getClassLoader());
                return true;
            } catch (Throwable ignored) {
            }
        }
        try {
            // One further class name, probed after the list, with the same loader and the same
            // no-initialize rule.
            Class.forName(new String(decryptString("")), false, GrimBridge.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Tries static getters first, then static fields, on each known API class
    private Object findApiInstance() {
        // Class.forName here initializes each class through the caller's loader. Any failure while
        // loading or reading a class skips the rest of that class and moves on to the next name.
        for (String cn : grimApiClassNames) {
            try {
                Class<?> c = Class.forName(cn);

                // Candidate static getters. Only NoSuchMethodException is handled per getter. An
                // exception thrown by an invoke escapes to the per-class catch and skips the
                // remaining getters and fields of that class.
                String[] getters = {new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))};
                for (String g : getters) {
                    try {
                        // getMethod sees only public methods, inherited ones included.
                        // invoke(null) succeeds only for static methods, and a null result just
                        // tries the next name.
                        Method m = c.getMethod(g);
                        Object v = m.invoke(null);
                        if (v != null) {
                            return v;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }

                // Candidate public static fields, each wrapped separately. A missing, non-static
                // or inaccessible field only skips that name.
                String[] fields = {new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))};
                for (String f : fields) {
                    try {
                        Field field = c.getField(f);
                        Object v = field.get(null);
                        if (v != null) {
                            return v;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Null means no class, getter or field produced a non-null object. detect() then sets
        // apiReady to false.
        return null;
    }

    /**
     * Calls one public no-arg method on the API object's runtime class and turns a non-null result
     * into text with String.valueOf. Any reflective failure yields null, and detect() treats that
     * as an unknown version.
     */
    private String readApiVersion(Object api) {
        if (api == null) {
            return null;
        }
        try {
            Method m = api.getClass().getMethod(new String(decryptString("")));
            Object v = m.invoke(api);
            return v != null ? String.valueOf(v) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public boolean isPresent() {
        return present;
    }

    public boolean isApiReady() {
        return apiReady;
    }

    public String getDetectedPluginName() {
        return detectedPluginName;
    }

    public String getDetectedVersion() {
        return detectedVersion;
    }

    /**
     * Tries a lookup overload taking a Player first, then one taking the player's UUID. Each
     * attempt is wrapped on its own, so a missing method or a throwing call moves on to the next.
     * Returns null when the API is not ready, the player is null, or both attempts fail.
     */
    public Object getGrimUser(Player player) {
        if (!apiReady || api == null || player == null) {
            return null;
        }
        try {
            Method m = api.getClass().getMethod(new String(decryptString("")), Player.class);
            return m.invoke(api, player);
        } catch (Throwable ignored) {
        }
        try {
            Method m = api.getClass().getMethod(new String(decryptString("")), java.util.UUID.class);
            return m.invoke(api, player.getUniqueId());
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The guards run in a fixed order. Nothing happens without detection, or when the
     * manual-override flag is set (which is logged). The enable switch, which defaults to true, is
     * checked next, and then whether the current mode already equals the compared value. Because
     * of that last check a repeated call is a no-op that neither logs nor broadcasts again.
     * Returns true only when a mode was written.
     */
    public boolean applyAutomaticRuntimeIfNeeded() {
        if (!present) {
            return false;
        }
        if (plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
            plugin.getLogger().info("[GrimBridge] Grim present but runtime.manual-override=true: keeping mode " + plugin.getRuntimeMode());
            return false;
        }
        if (!plugin.getConfig().getBoolean(new String(decryptString("")), true)) {
            return false;
        }

        String current = plugin.getRuntimeMode();
        if (new String(decryptString("")).equalsIgnoreCase(current)) {
            return false;
        }

        // Prefers the config manager so that the change goes through its path. Without one, the
        // raw config key is set and saved straight away.
        if (plugin.getConfigManager() != null) {
            plugin.getConfigManager().setRuntimeMode(new String(decryptString("")));
        } else {
            plugin.getConfig().set(new String(decryptString("")), new String(decryptString("")));
            plugin.saveConfig();
        }

        plugin.getLogger().info("[GrimBridge] GrimAC detected (" +
                (detectedPluginName != null ? detectedPluginName : new String(decryptString("")))
                + "" + detectedVersion
                + "). Runtime switched to AUTOMATIC: Nova movement engine/checks disabled; combat, packet/connection and bedrock remain active.");
        // Staff are told only on an actual switch, because every earlier exit returns before this
        // point.
        broadcastDetectionMessage();
        return true;
    }

    /**
     * Counterpart of applyAutomaticRuntimeIfNeeded. It acts only when detection found nothing, no
     * manual override is set, the switch is on and the current mode matches the compared value. It
     * then writes the other mode through the same config-manager-or-raw-config path and returns
     * true.
     */
    public boolean revertAutomaticRuntimeIfGrimAbsent() {
        if (present) {
            return false;
        }
        if (plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
            return false;
        }
        if (!plugin.getConfig().getBoolean(new String(decryptString("")), true)) {
            return false;
        }
        if (!new String(decryptString("")).equalsIgnoreCase(plugin.getRuntimeMode())) {
            return false;
        }
        // Uses the same write path as the switch above: the config manager when present, otherwise
        // a direct set and save.
        if (plugin.getConfigManager() != null) {
            plugin.getConfigManager().setRuntimeMode(new String(decryptString("")));
        } else {
            plugin.getConfig().set(new String(decryptString("")), new String(decryptString("")));
            plugin.saveConfig();
        }
        plugin.getLogger().info(new String(decryptString("")));
        return true;
    }

    /**
     * Null name and version are replaced with labels before the two lines are built. Console and
     * player delivery are wrapped separately, so a console failure does not stop player messages.
     */
    public void broadcastDetectionMessage() {
        String grimName = detectedPluginName != null ? detectedPluginName : new String(decryptString(""));
        String ver = detectedVersion != null ? detectedVersion : new String(decryptString(""));
        String prefix = plugin.getGradientPrefix() + "";
        String line1 = prefix + "\u00a7aGrimAC detected\u00a77: \u00a7f" + grimName + "" + ver;
        String line2 = prefix + "\u00a77Runtime set to \u00a7eAUTOMATIC \u00a78(\u00a77combined mode with GrimAC\u00a78)";
        try {
            Bukkit.getConsoleSender().sendMessage(line1);
            Bukkit.getConsoleSender().sendMessage(line2);
        } catch (Throwable ignored) {
        }
        try {
            // Only operators or holders of any of three permissions receive the lines. Null
            // entries in the online list are skipped.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p == null) {
                    continue;
                }
                if (p.isOp() || p.hasPermission(new String(decryptString(""))) ||
                        p.hasPermission(new String(decryptString(""))) ||
                        p.hasPermission(new String(decryptString("")))) {
                    p.sendMessage(line1);
                    p.sendMessage(line2);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes one INFO line with name, version and API readiness, or a fixed line when nothing was
     * detected.
     */
    public void logStatus() {
        if (present) {
            plugin.getLogger().info("[GrimBridge] Grim present: plugin=" + detectedPluginName
                    + " version=" + detectedVersion + " apiReady=" + apiReady);
        } else {
            plugin.getLogger().info(new String(decryptString("")));
        }
    }

    /**
     * Set only when a flag binding succeeded, so a later call returns at once. A failed attempt
     * leaves it false and lets the next call try again.
     */
    private volatile boolean combatFeedSubscribed;

    /**
     * Binds at most one flag handler: the API event channel when possible, otherwise a Bukkit
     * listener. It then always attempts the punishment feed and syncs client brands for players
     * already online.
     */
    public void subscribeCombatFeed() {
        if (combatFeedSubscribed || !present) {
            return;
        }
        boolean ok = false;

        // Preferred path: bind a proxy handler to the API's flag event channel
        if (api != null) {
            try {
                Object bus = null;
                // Tries three accessor names for an event bus and keeps the first non-null result.
                // A missing name is skipped, but any other error aborts the API path to the catch
                // below.
                for (String mName : new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}) {
                    try {
                        Method m = api.getClass().getMethod(mName);
                        bus = m.invoke(api);
                        if (bus != null) {
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (bus != null) {
                    // Loads the flag event class and asks the bus for its channel by calling a
                    // method that takes a Class argument.
                    Class<?> flagCls = Class.forName(new String(decryptString("")));
                    Method get = bus.getClass().getMethod(new String(decryptString("")), Class.class);
                    Object channel = get.invoke(bus, flagCls);
                    if (channel != null) {
                        boolean bound = false;
                        // Candidate binding methods are public methods whose names start with the
                        // compared prefix and whose last parameter is an interface. A fresh proxy
                        // implementing that interface is built for each candidate.
                        for (Method cm : channel.getClass().getMethods()) {
                            if (!cm.getName().startsWith(new String(decryptString("")))) {
                                continue;
                            }
                            Class<?>[] pts = cm.getParameterTypes();
                            if (pts.length < 1 || !pts[pts.length - 1].isInterface()) {
                                continue;
                            }
                            Class<?> handlerIface = pts[pts.length - 1];
                            Object proxy = Proxy.newProxyInstance(handlerIface.getClassLoader(), new Class[]{handlerIface},
                                    (pxy, method, args) -> {
                                        // Calls to Object methods such as equals, hashCode and
                                        // toString are forwarded to this bridge, so the proxy's
                                        // identity methods behave like the bridge's own.
                                        if (method.getDeclaringClass() == Object.class) {
                                            return method.invoke(this, args);
                                        }
                                        try {
                                            // Handler errors are logged at FINE and swallowed, so
                                            // they never propagate into the other plugin's event
                                            // dispatch.
                                            handleFlagArgs(args);
                                        } catch (Throwable t) {
                                            plugin.getLogger().log(Level.FINE, new String(decryptString("")), t);
                                        }
                                        // A boolean-returning handler method echoes its last
                                        // argument when that argument is a Boolean and otherwise
                                        // returns false. Every other return type gets null.
                                        Class<?> rt = method.getReturnType();
                                        if (rt == boolean.class || rt == Boolean.class) {
                                            if (args != null && args.length > 0 && args[args.length - 1] instanceof Boolean) {
                                                return args[args.length - 1];
                                            }
                                            return false;
                                        }
                                        return null;
                                    });
                            // Leading parameters get default values, the last one receives the handler
                            Object[] invokeArgs = new Object[pts.length];
                            // Fills each parameter before the last with a default: an enum's first
                            // constant, false, 0, or null. For example, a method taking (an enum,
                            // boolean, handler) is called with (its first constant, false, proxy).
                            for (int i = 0; i < pts.length - 1; i++) {
                                if (pts[i].isEnum()) {
                                    Object[] consts = pts[i].getEnumConstants();
                                    invokeArgs[i] = (consts != null && consts.length > 0) ? consts[0] : null;
                                } else if (pts[i] == boolean.class || pts[i] == Boolean.class) {
                                    invokeArgs[i] = Boolean.FALSE;
                                } else if (pts[i] == int.class || pts[i] == Integer.class) {
                                    invokeArgs[i] = 0;
                                } else {
                                    invokeArgs[i] = null;
                                }
                            }
                            invokeArgs[pts.length - 1] = proxy;
                            try {
                                // The first invocation that does not throw ends the scan. A
                                // throwing candidate is ignored, and the loop moves on to the next
                                // matching method.
                                cm.invoke(channel, invokeArgs);
                                bound = true;
                                break;
                            } catch (Throwable ignored) {
                            }
                        }
                        if (bound) {
                            ok = true;
                            plugin.getLogger().info(new String(decryptString("")));
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure on the API path is logged at FINE and leaves ok false, so the Bukkit
                // event fallback below is tried.
                plugin.getLogger().log(Level.FINE, new String(decryptString("")), t);
            }
        }

        // Fallback: listen for the Bukkit flag event
        if (!ok) {
            try {
                Class<?> bukkitFlag = null;
                // Two candidate class names. The first one that loads and is a Bukkit Event
                // subclass is used.
                for (String cn : new String[]{
                        new String(decryptString("")),
                        new String(decryptString(""))}) {
                    try {
                        Class<?> cls = Class.forName(cn);
                        if (Event.class.isAssignableFrom(cls)) {
                            bukkitFlag = cls;
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (bukkitFlag != null) {
                    final Class<?> flagClass = bukkitFlag;
                    // The executor checks that each event is an instance of the loaded class
                    // before handling it, and logs handler errors at FINE instead of rethrowing.
                    EventExecutor exec = (listener, event) -> {
                        if (!flagClass.isInstance(event)) {
                            return;
                        }
                        try {
                            handleFlagEvent(event);
                        } catch (Throwable t) {
                            plugin.getLogger().log(Level.FINE, new String(decryptString("")), t);
                        }
                    };
                    // Registered at MONITOR priority with ignoreCancelled true, so cancelled flag
                    // events are not delivered. The empty anonymous Listener only serves as the
                    // registration owner.
                    Bukkit.getPluginManager().registerEvent(flagClass.asSubclass(Event.class), new Listener() {
                    }, EventPriority.MONITOR, exec, plugin, true);
                    ok = true;
                    plugin.getLogger().info(new String(decryptString("")));
                }
            } catch (Throwable t) {
                plugin.getLogger().log(Level.FINE, new String(decryptString("")), t);
            }
        }

        // Stored even when false, so a later call retries both paths.
        this.combatFeedSubscribed = ok;
        if (!ok) {
            plugin.getLogger().info(new String(decryptString("")));
        }

        // Runs whatever the flag feed's outcome, because punishments use a separate channel.
        subscribePunishmentFeed();

        try {
            // Players who joined before subscription get their brand and connection values pulled
            // now. Errors are swallowed so subscription itself still completes.
            syncAllClientBrands();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sorts handler arguments by their class-name text or by the no-arg methods they expose. An
     * argument counts as a user when it has a name marker or both of two methods, and as a check
     * when it has another marker or one method. Later matches overwrite earlier ones. Without a
     * match, the position decides: argument 0 is the user and argument 1 the check. For example,
     * three unrecognized arguments (a, b, true) yield user a and check b.
     */
    private void handleFlagArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return;
        }
        Object user = null, check = null;
        for (Object a : args) {
            if (a == null) {
                continue;
            }
            String cn = a.getClass().getName();
            if (cn.contains(new String(decryptString("")))
                    || (hasNoArgMethod(a, new String(decryptString("")))
                    && hasNoArgMethod(a, new String(decryptString(""))))) {
                user = a;
            } else if (cn.contains(new String(decryptString(""))) || hasNoArgMethod(a, new String(decryptString("")))) {
                check = a;
            }
        }
        if (user == null && args.length >= 1) {
            user = args[0];
        }
        if (check == null && args.length >= 2) {
            check = args[1];
        }
        processGrimFlag(user, check);
    }

    /**
     * Reads the user from an event accessor, falling back to a second accessor, and the check from
     * a third. Missing accessors yield null, and processGrimFlag drops a flag that has no check.
     */
    private void handleFlagEvent(Object e) {
        Object user = invokeNoArgMethod(e, new String(decryptString("")));
        if (user == null) {
            user = invokeNoArgMethod(e, new String(decryptString("")));
        }
        Object check = invokeNoArgMethod(e, new String(decryptString("")));
        processGrimFlag(user, check);
    }

    /**
     * Takes the check name from the first of three accessors that returns non-null, and drops the
     * flag when there is none. The three categories are tested independently, so one name can be
     * both combat and movement. A flag matching none of them is ignored before any player lookup.
     */
    private void processGrimFlag(Object user, Object check) {
        if (check == null) {
            return;
        }
        String checkName = null;
        try {
            Object n = invokeNoArgMethod(check, new String(decryptString("")));
            if (n == null) {
                n = invokeNoArgMethod(check, new String(decryptString("")));
            }
            if (n == null) {
                n = invokeNoArgMethod(check, new String(decryptString("")));
            }
            checkName = n != null ? String.valueOf(n) : null;
        } catch (Throwable ignored) {
        }
        if (checkName == null) {
            return;
        }

        boolean isCombat = isCombatCheck(checkName);
        boolean isMovement = isMovementCheck(checkName);
        boolean isPacket = isPacketCheck(checkName);
        if (!isCombat && !isMovement && !isPacket) {
            return;
        }

        // The violation level defaults to 0.0 when the accessor is missing or returns something
        // that is not a Number.
        double vl = 0.0;
        try {
            Object v = invokeNoArgMethod(check, new String(decryptString("")));
            if (v instanceof Number) {
                vl = ((Number) v).doubleValue();
            }
        } catch (Throwable ignored) {
        }

        // No online Player or no PlayerData means the flag is dropped after classification, with
        // no side effects.
        Player player = resolvePlayer(user);
        if (player == null) {
            return;
        }
        PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }

        if (isCombat) {
            data.applyGrimCombatSignal(checkName, vl);
        }
        if (isPacket) {
            bufferPacketFlag(player, checkName, vl);
        }

        // Combat and movement flags share one counter. A replay starts only once the total reaches
        // 10 and the trigger in PlayerData is consumed. For example, a ninth flag (total 9) starts
        // nothing, while a tenth (total 10) starts one if the trigger is still available.
        if (isCombat || isMovement) {
            int total = data.noteGrimMoveCombatFlag();
            if (total >= 10 && data.consumeGrimReplayTrigger()) {
                startFlagReplay(player, total, checkName);
            }
        }

        // The level check avoids building the debug string unless FINE is enabled.
        if (plugin.getLogger().isLoggable(Level.FINE)) {
            plugin.getLogger().fine("[GrimBridge] feed: " + player.getName() + " grim=" + checkName + "" + vl);
        }
    }

    /**
     * Starts a recording whose reason joins the flag total and the last check name, for example
     * "grim-flags-12-" followed by the name. It then tells operators or holders of either of two
     * permissions. Messaging errors are swallowed on their own, and any other failure is logged at
     * FINE.
     */
    private void startFlagReplay(Player player, int flagTotal, String lastCheck) {
        try {
            ReplayRecorder rr = plugin.getReplayManager();
            // Without a replay manager the method returns silently, and nothing is logged or sent.
            if (rr == null) {
                return;
            }
            String reason = "grim-flags-" + flagTotal + "-" + (lastCheck != null ? lastCheck : new String(decryptString("")));
            rr.startRecording(player, reason);

            plugin.getLogger().info("[GrimBridge] Started Nova replay for " + player.getName()
                    + " after "
                    + flagTotal + " Grim movement/combat flags (last="
                    + lastCheck + ")");
            try {
                String prefix = plugin.getGradientPrefix() + "";
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p != null && (p.isOp() || p.hasPermission(new String(decryptString(""))) ||
                            p.hasPermission(new String(decryptString(""))))) {
                        p.sendMessage(prefix + "\u00a77Replay started for \u00a7f"
                                + player.getName() + " \u00a78(\u00a77Grim flags \u00a7f"
                                + flagTotal + "");
                    }
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.FINE, new String(decryptString("")), t);
        }
    }

    /**
     * Re-checks the packet category and fetches PlayerData again, so it stays correct if called
     * directly. The first matching substring branch adds its amounts and returns, and names
     * matching no branch fall through to a flat 0.5.
     */
    private void bufferPacketFlag(Player player, String checkName, double vl) {
        if (player == null || checkName == null || !isPacketCheck(checkName)) {
            return;
        }
        PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }
        String n = checkName.toLowerCase(Locale.ROOT);

        if (n.contains(new String(decryptString("")))) {
            String client = new String(decryptString(""));
            // The bump grows with the violation level, at 0.03 per point, capped at +0.80. A level
            // of 10 gives 0.45 + 0.30 = 0.75, while 30 gives 0.45 + min(0.80, 0.90) = 1.25. The
            // cap is reached from a level of about 26.7.
            double bump = 0.45 + Math.min(0.80, vl * 0.03);
            data.incrementBuffer(client, bump);
            data.incrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        if (n.contains(new String(decryptString("")))) {
            // Fixed amounts, whatever the violation level: 0.35 to one buffer and 1.0 to another.
            data.incrementBuffer(new String(decryptString("")), 0.35);
            data.incrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        if (n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))) {
            // Any of three fragments adds fixed amounts to three buffers, again independent of the
            // violation level.
            data.incrementBuffer(new String(decryptString("")), 0.40);
            data.incrementBuffer(new String(decryptString("")), 0.35);
            data.incrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        // Default for packet names that match none of the branches above.
        data.incrementBuffer(new String(decryptString("")), 0.5);
    }

    /**
     * Lowercases the name and reports true when any listed fragment occurs anywhere in it, so
     * partial matches count. The caller must pass non-null; both callers guarantee this.
     */
    private static boolean isCombatCheck(String checkName) {
        String n = checkName.toLowerCase(Locale.ROOT);
        return n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")));
    }

    /**
     * Same substring rule as isCombatCheck. A name may also fall into the other categories, and
     * processGrimFlag handles each match it gets.
     */
    private static boolean isPacketCheck(String checkName) {
        String n = checkName.toLowerCase(Locale.ROOT);
        return n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")));
    }

    /**
     * Same substring rule, with the longest fragment list of the three. Movement matches only feed
     * the shared flag counter in processGrimFlag.
     */
    private static boolean isMovementCheck(String checkName) {
        String n = checkName.toLowerCase(Locale.ROOT);
        return n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")));
    }

    /**
     * Accepts a Player directly, then tries two accessors that must return a Player, then a UUID
     * accessor. The UUID is resolved with Bukkit.getPlayer, which gives null for players who are
     * not online.
     */
    private Player resolvePlayer(Object user) {
        if (user == null) {
            return null;
        }
        if (user instanceof Player) {
            return (Player) user;
        }
        try {
            Object p = invokeNoArgMethod(user, new String(decryptString("")));
            if (p instanceof Player) {
                return (Player) p;
            }
            p = invokeNoArgMethod(user, new String(decryptString("")));
            if (p instanceof Player) {
                return (Player) p;
            }
            Object uuid = invokeNoArgMethod(user, new String(decryptString("")));
            if (uuid instanceof java.util.UUID) {
                return Bukkit.getPlayer((java.util.UUID) uuid);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Looks up only public methods of the runtime class. Every failure returns null, so a missing
     * method, a throwing method and a method returning null all look the same to callers.
     */
    private static Object invokeNoArgMethod(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks only that a public no-arg method exists, without calling it. Callers skip null
     * arguments before asking.
     */
    private static boolean hasNoArgMethod(Object o, String name) {
        try {
            o.getClass().getMethod(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fetches the user object, reads the brand from one of two accessors and the version from one,
     * trims both, and replaces certain compared values with a substitute. Empty strings are passed
     * to PlayerData as null. Connection values are synced in the same pass. Every failure is
     * swallowed.
     */
    public void syncClientBrand(Player player) {
        if (!present || player == null) {
            return;
        }
        try {
            Object user = getGrimUser(player);
            if (user == null) {
                return;
            }
            Object brandObj = invokeNoArgMethod(user, new String(decryptString("")));
            if (brandObj == null) {
                brandObj = invokeNoArgMethod(user, new String(decryptString("")));
            }
            Object versionObj = invokeNoArgMethod(user, new String(decryptString("")));

            String brand = brandObj != null ? String.valueOf(brandObj).trim() : new String(decryptString(""));
            String versionName = versionObj != null ? String.valueOf(versionObj).trim() : new String(decryptString(""));
            if (new String(decryptString("")).equalsIgnoreCase(brand)) {
                brand = new String(decryptString(""));
            }
            if (new String(decryptString("")).equalsIgnoreCase(versionName)) {
                versionName = new String(decryptString(""));
            }

            // May return null when the platform cannot be decided. The applyGrimPlatformHint call
            // receives it unchanged.
            Boolean grimBedrock = detectBedrockClient(brand, versionName, user);

            PlayerData data = plugin.getData(player);
            if (data == null) {
                return;
            }
            data.applyGrimPlatformHint(brand.isEmpty() ? null : brand,
                    versionName.isEmpty() ? null : versionName,
                    grimBedrock);

            syncConnectionHints(player);
        } catch (Throwable ignored) {
        }
    }

    // Returns true/false when the platform is known, null when it cannot be told
    private static Boolean detectBedrockClient(String brand, String versionName, Object user) {
        // Null inputs are replaced before lowercasing so the contains checks cannot fail. The
        // checks run in three stages: positive brand or version markers, then boolean accessors on
        // the user, then negative brand markers.
        String brandLower = brand == null ? new String(decryptString("")) : brand.toLowerCase(Locale.ROOT);
        String versionLower = versionName == null ? new String(decryptString("")) : versionName.toLowerCase(Locale.ROOT);

        if (brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString(""))) ||
                versionLower.contains(new String(decryptString("")))
                || versionLower.contains(new String(decryptString("")))) {
            return true;
        }

        try {
            // The first accessor returning a Boolean decides the result, false included, so the
            // negative markers below are never reached in that case. A null user makes getClass
            // throw, and the outer catch then skips to the markers.
            for (String m : new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}) {
                try {
                    Method method = user.getClass().getMethod(m);
                    Object r = method.invoke(user);
                    if (r instanceof Boolean) {
                        return (Boolean) r;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        // Brand fragments that mark a non-Bedrock client. They are consulted only when the earlier
        // stages gave no answer.
        if (brandLower.contains(new String(decryptString(""))) || brandLower.contains(new String(decryptString(""))) || brandLower.contains(new String(decryptString(""))) || brandLower.contains(new String(decryptString(""))) ||
                brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))
                || brandLower.contains(new String(decryptString("")))) {
            return false;
        }

        return null;
    }

    /**
     * Each player is wrapped separately, so one failing player does not stop the rest.
     */
    public void syncAllClientBrands() {
        if (!present) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                syncClientBrand(p);
            } catch (Throwable ignored) {
            }
        }
    }

    // Binds a proxy handler to the API's punishment/command event channel
    private void subscribePunishmentFeed() {
        // Uses the same binding scheme as the flag feed, but on a different event class and with
        // handleCommandArgs as the handler. There is no Bukkit fallback, and only a successful
        // binding is logged.
        if (!present) {
            return;
        }
        boolean ok = false;
        if (api != null) {
            try {
                Object bus = null;
                for (String mName : new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}) {
                    try {
                        Method m = api.getClass().getMethod(mName);
                        bus = m.invoke(api);
                        if (bus != null) {
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (bus != null) {
                    Class<?> cmdCls = Class.forName(new String(decryptString("")));
                    Method get = bus.getClass().getMethod(new String(decryptString("")), Class.class);
                    Object channel = get.invoke(bus, cmdCls);
                    if (channel != null) {
                        outer:
                        for (Method cm : channel.getClass().getMethods()) {
                            if (!cm.getName().startsWith(new String(decryptString("")))) {
                                continue;
                            }
                            Class<?>[] pts = cm.getParameterTypes();
                            if (pts.length < 1 || !pts[pts.length - 1].isInterface()) {
                                continue;
                            }
                            Class<?> handlerIface = pts[pts.length - 1];
                            Object proxy = Proxy.newProxyInstance(handlerIface.getClassLoader(), new Class[]{handlerIface},
                                    (pxy, method, args) -> {
                                        if (method.getDeclaringClass() == Object.class) {
                                            return method.invoke(this, args);
                                        }
                                        try {
                                            handleCommandArgs(args);
                                        } catch (Throwable t) {
                                            plugin.getLogger().log(Level.FINE, new String(decryptString("")), t);
                                        }
                                        Class<?> rt = method.getReturnType();
                                        if (rt == boolean.class || rt == Boolean.class) {
                                            if (args != null && args.length > 0 && args[args.length - 1] instanceof Boolean) {
                                                return args[args.length - 1];
                                            }
                                            return false;
                                        }
                                        return null;
                                    });
                            Object[] invokeArgs = new Object[pts.length];
                            for (int i = 0; i < pts.length - 1; i++) {
                                if (pts[i].isEnum()) {
                                    Object[] consts = pts[i].getEnumConstants();
                                    invokeArgs[i] = (consts != null && consts.length > 0) ? consts[0] : null;
                                } else if (pts[i] == boolean.class || pts[i] == Boolean.class) {
                                    invokeArgs[i] = Boolean.FALSE;
                                } else if (pts[i] == int.class || pts[i] == Integer.class) {
                                    invokeArgs[i] = 0;
                                } else {
                                    invokeArgs[i] = null;
                                }
                            }
                            invokeArgs[pts.length - 1] = proxy;
                            try {
                                cm.invoke(channel, invokeArgs);
                                ok = true;
                                // The labelled break leaves the method scan at the first
                                // successful binding.
                                break outer;
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().log(Level.FINE, new String(decryptString("")), t);
            }
        }
        if (ok) {
            plugin.getLogger().info(new String(decryptString("")));
        }
    }

    /**
     * Takes the first String argument as the command. A later String replaces it only when it
     * starts with or contains one of two markers. A user here needs only a class-name marker or
     * one method, fewer than the flag handler requires. The same positional fallback for user and
     * check applies.
     */
    private void handleCommandArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return;
        }
        Object user = null, check = null;
        String command = null;
        for (Object a : args) {
            if (a == null) {
                continue;
            }
            if (a instanceof String) {
                if (command == null) {
                    command = (String) a;
                } else if (((String) a).startsWith(new String(decryptString("")))
                        || ((String) a).contains(new String(decryptString("")))) {
                    command = (String) a;
                }
                continue;
            }
            String cn = a.getClass().getName();
            if (cn.contains(new String(decryptString("")))
                    || hasNoArgMethod(a, new String(decryptString("")))) {
                user = a;
            } else if (cn.contains(new String(decryptString(""))) || hasNoArgMethod(a, new String(decryptString("")))) {
                check = a;
            }
        }
        if (user == null && args.length >= 1) {
            user = args[0];
        }
        if (check == null && args.length >= 2) {
            check = args[1];
        }

        // A String in argument 3 always overrides the command picked above. For example, (user,
        // check, "a", "b") ends with command "b".
        if (args.length >= 4 && args[3] instanceof String) {
            command = (String) args[3];
        } else if (args.length >= 3 && args[2] instanceof String && command == null) {
            command = (String) args[2];
        }

        // A punishment with no check, or with no readable name, is still recorded under a default
        // label, with level 0.0 unless the check supplies a Number.
        String checkName = null;
        double vl = 0.0;
        if (check != null) {
            Object n = invokeNoArgMethod(check, new String(decryptString("")));
            if (n == null) {
                n = invokeNoArgMethod(check, new String(decryptString("")));
            }
            checkName = n != null ? String.valueOf(n) : new String(decryptString(""));
            Object v = invokeNoArgMethod(check, new String(decryptString("")));
            if (v instanceof Number) {
                vl = ((Number) v).doubleValue();
            }
        } else {
            checkName = new String(decryptString(""));
        }
        Player player = resolvePlayer(user);
        if (player == null) {
            return;
        }
        PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }
        // Every punishment for a resolvable player is recorded. Only combat-named checks also feed
        // the combat signal.
        data.recordGrimPunishment(checkName, command != null ? command : new String(decryptString("")), vl);
        if (isCombatCheck(checkName)) {
            data.applyGrimCombatSignal(checkName, vl);
        }
    }

    /**
     * Reads two numeric values from the user object, with -1 meaning unavailable. intValue
     * truncates, so 3.7 becomes 3. Nothing is passed on when both are unavailable. When only one
     * is known, the other is passed as -1.
     */
    public void syncConnectionHints(Player player) {
        if (!present || player == null) {
            return;
        }
        try {
            Object user = getGrimUser(player);
            if (user == null) {
                return;
            }
            int transactionValue = -1;
            int keepAliveValue = -1;
            Object o = invokeNoArgMethod(user, new String(decryptString("")));
            if (o instanceof Number) {
                transactionValue = ((Number) o).intValue();
            }
            o = invokeNoArgMethod(user, new String(decryptString("")));
            if (o instanceof Number) {
                keepAliveValue = ((Number) o).intValue();
            }
            if (transactionValue < 0 && keepAliveValue < 0) {
                return;
            }
            PlayerData data = plugin.getData(player);
            if (data != null) {
                data.applyGrimConnectionHint(transactionValue, keepAliveValue);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Refreshes the connection values for every online player, isolating failures per player.
     */
    public void syncAllConnectionHints() {
        if (!present) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                syncConnectionHints(p);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Base64-decodes the argument, then XORs each byte with the key byte at index i mod 16: byte 0
     * uses key[0], byte 16 uses key[0] again, and byte 17 uses key[1]. Callers turn the bytes into
     * text with the platform default charset. Invalid Base64 throws IllegalArgumentException,
     * which during the static array setup would stop the class from initializing.
     */
    private static byte[] decryptString(String sval) {
        byte[] bytes = java.util.Base64.getDecoder().decode(sval);
        int length = bytes.length;
        // 16-byte XOR key (placeholder value)
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return bytes;
    }
}
