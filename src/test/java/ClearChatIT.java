import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** Every /clearchat job, typed into the stand-in proxy that loads the built jar as the README's start does. */
class ClearChatIT {

    /**
     * The build must pass the jar's path as the system property "jar".
     */
    private static final Path JAR = Path.of(System.getProperty("jar"));
    private static final File PLUGINS = new File("target/it/plugins");
    /**
     * config.yml inside the ProxyClearChat data folder, which the plug-in writes on enable.
     */
    private static final Path CONFIG = PLUGINS.toPath().resolve("ProxyClearChat/config.yml");
    private static StandInProxy proxy;

    @BeforeAll
    static void start() throws IOException {
        PLUGINS.mkdirs();
        // Replacing lets a jar left by an earlier run be overwritten.
        Files.copy(JAR, PLUGINS.toPath().resolve(JAR.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        // Deleting first makes the plug-in write config.yml afresh, which
        // enableCreatesConfigFromTheJarsDefault relies on.
        Files.deleteIfExists(CONFIG);
        // Guest and Carol hold no permissions and Vip holds only clearchat.exempt. Mod may clear
        // lobby but not survival, and Admin's clearchat.server.* covers every server.
        proxy = new StandInProxy(PLUGINS,
                "Admin@lobby:clearchat.use,clearchat.me,clearchat.player,clearchat.global,clearchat.server.*,clearchat.reload",
                "Mod@lobby:clearchat.use,clearchat.server,clearchat.server.lobby", "User@lobby:clearchat.use", "Guest@lobby",
                "Bob@survival:clearchat.use", "Carol@survival", "Vip@survival:clearchat.exempt");
    }

    /** What each sender received, by name, from one typed line. */
    private static Map<String, List<String>> type(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            proxy.type(line);
        } finally {
            System.setOut(out);
        }
        // A printed line "[Carol] hello" becomes key "Carol" with "hello" appended, in print
        // order. A line without "] " makes substring throw. Senders who got nothing are absent, so
        // map equality also proves nobody else was messaged.
        return new BufferedReader(new StringReader(printed.toString())).lines().collect(Collectors.groupingBy(
                message -> message.substring(1, message.indexOf("] ")),
                Collectors.mapping(message -> message.substring(message.indexOf("] ") + 2), Collectors.toList())));
    }

    private static Configuration config() throws IOException {
        // Read from disk on each call, so expectations follow the file as it is at that moment.
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(CONFIG.toFile());
    }

    /** A message of the data folder's config.yml as it reads in chat, with placeholders and values in pairs. */
    private static String message(String key, String... placeholders) throws IOException {
        String text = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', config().getString("message." + key)));
        // Arguments come in pairs, with placeholders[i] replaced by placeholders[i + 1]. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < placeholders.length; i += 2)
            text = text.replace(placeholders[i], placeholders[i + 1]);
        return text;
    }

    /** lineToClear + 1 blank lines, then the message. */
    private static List<String> cleared(String message) throws IOException {
        // Each blank line is a single space. If lineToClear were 3, the list would be four " "
        // lines and then the message.
        List<String> lines = new ArrayList<>(Collections.nCopies(config().getInt("lineToClear") + 1, " "));
        lines.add(message);
        return lines;
    }

    /** A clear of survival by the player: its players cleared, Vip exempt, clearchat.use holders on lobby told. */
    private static Map<String, List<String>> survivalCleared(String player) throws IOException {
        Map<String, List<String>> expected = new HashMap<>();
        for (String name : List.of("Bob", "Carol"))
            expected.put(name, cleared(message("serverCleared", "%player%", player, "%server%", "survival")));
        expected.put("Vip", List.of(message("serverClearedExempt", "%player%", player, "%server%", "survival")));
        // These three are on lobby and hold clearchat.use. Guest lacks it and so gets nothing.
        for (String name : List.of("Admin", "Mod", "User"))
            expected.put(name, List.of(message("serverClearedNotify", "%player%", player, "%server%", "survival")));
        return expected;
    }

    @Test
    void enableCreatesConfigFromTheJarsDefault() throws IOException {
        try (JarFile jar = new JarFile(JAR.toFile())) {
            // Byte-for-byte, so even whitespace or line-ending changes in the written file fail.
            assertArrayEquals(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), Files.readAllBytes(CONFIG));
        }
    }

    @Test
    void helpWithoutOrWithAnUnknownSubcommand() throws IOException {
        Map<String, List<String>> help = Map.of("CONSOLE", List.of(message("help")));
        assertEquals(help, type("console clearchat"));
        assertEquals(help, type("console clearchat unknown"));
    }

    @Test
    void me() throws IOException {
        assertEquals(Map.of("Admin", cleared(message("meCleared"))), type("Admin clearchat me"));
    }

    @Test
    void player() throws IOException {
        assertEquals(Map.of("Admin", List.of(message("targetCleared", "%player%", "Carol")),
                "Carol", cleared(message("targetGotCleared", "%player%", "Admin"))), type("Admin clearchat player Carol"));
    }

    @Test
    void playerExemptUnnamedOrOffline() throws IOException {
        assertEquals(Map.of("Admin", List.of(message("targetExempt", "%player%", "Vip")),
                "Vip", List.of(message("targetExemptNotify", "%player%", "Admin"))), type("Admin clearchat player Vip"));
        assertEquals(Map.of("Admin", List.of(message("playerSpecify"))), type("Admin clearchat player"));
        assertEquals(Map.of("Admin", List.of(message("targetNotOnline"))), type("Admin clearchat player Nobody"));
    }

    @Test
    void global() throws IOException {
        Map<String, List<String>> expected = new HashMap<>();
        for (String name : List.of("Admin", "Mod", "User", "Guest", "Bob", "Carol"))
            expected.put(name, cleared(message("globalCleared", "%player%", "CONSOLE")));
        expected.put("Vip", List.of(message("globalExempt", "%player%", "CONSOLE")));
        expected.put("CONSOLE", List.of(message("globalClearedFromConsole")));
        assertEquals(expected, type("console clearchat global"));
    }

    @Test
    void serverFromTheConsole() throws IOException {
        // The plug-in names the console "Console" in this message, although it is keyed as
        // "CONSOLE" in the received map.
        Map<String, List<String>> expected = survivalCleared("Console");
        expected.put("CONSOLE", List.of(message("serverClearedFromConsole", "%server%", "survival")));
        assertEquals(expected, type("console clearchat server survival"));
    }

    @Test
    void serverNamedByAPlayer() throws IOException {
        assertEquals(survivalCleared("Admin"), type("Admin clearchat server survival"));
    }

    @Test
    void serverUnnamedByAPlayerClearsTheirOwn() throws IOException {
        Map<String, List<String>> received = type("Mod clearchat server");
        List<String> cleared = cleared(message("serverCleared", "%player%", "Mod", "%server%", "lobby"));
        // Mod's own server is lobby, so all four lobby players are cleared. Only the leading
        // cleared lines are checked, so anything printed after them is not compared.
        for (String name : List.of("Admin", "Mod", "User", "Guest"))
            assertEquals(cleared, received.get(name).subList(0, cleared.size()));
        assertEquals(List.of(message("serverClearedNotify", "%player%", "Mod", "%server%", "lobby")), received.get("Bob"));
        // Carol and Vip on survival get nothing; only Bob there holds clearchat.use and is
        // notified.
        assertEquals(Set.of("Admin", "Mod", "User", "Guest", "Bob"), received.keySet());
    }

    @Test
    void serverMissingUnknownOrNotPermitted() throws IOException {
        // The console has no server of its own, so it must name one.
        assertEquals(Map.of("CONSOLE", List.of(message("serverConsole"))), type("console clearchat server"));
        assertEquals(Map.of("CONSOLE", List.of(message("serverInvalid"))), type("console clearchat server nowhere"));
        assertEquals(Map.of("Admin", List.of(message("serverInvalid"))), type("Admin clearchat server nowhere"));
        // Mod holds clearchat.server.lobby but not clearchat.server.survival.
        assertEquals(Map.of("Mod", List.of(message("serverNoPermission", "%server%", "survival"))), type("Mod clearchat server survival"));
    }

    @Test
    void reloadReadsTheChangedConfig() throws IOException {
        byte[] original = Files.readAllBytes(CONFIG);
        try {
            Files.write(CONFIG, new String(original, StandardCharsets.UTF_8).replace("config reloaded", "config read again")
                    .getBytes(StandardCharsets.UTF_8));
            // This is a literal because message() would now read the changed text.
            assertEquals(Map.of("CONSOLE", List.of("ProxyClearChat's config read again.")), type("console clearchat reload"));
        } finally {
            // The original bytes are restored and reloaded so that later tests, run in any order,
            // see the default messages.
            Files.write(CONFIG, original);
            type("console clearchat reload");
        }
    }

    @Test
    void eachSubcommandRefusedWithoutItsPermission() throws IOException {
        // User holds only clearchat.use, so every subcommand reaches the plug-in and is refused
        // there.
        for (String subcommand : List.of("me", "player Carol", "global", "server", "reload"))
            assertEquals(Map.of("User", List.of(message("noPermission"))), type("User clearchat " + subcommand));
    }

    @Test
    void theProxyRefusesTheCommandWithoutClearchatUse() {
        // Without clearchat.use the PluginManager refuses the command before the plug-in runs. The
        // expected text is whatever the proxy's getTranslation gives for "no_permission".
        assertEquals(Map.of("Guest", List.of(proxy.getTranslation("no_permission"))), type("Guest clearchat me"));
    }
}
