/*
 * Drives the DaldeTia plugin end to end. Before each test, DaldeTia.DOMAIN is pointed at a new
 * StandInController. start() then boots a StandInServer in a JUnit temporary folder, loads the
 * compiled plugin from target/classes and runs console commands and chat lines given as text.
 * Assertions read the printed output, the plugin's public fields, the saved config.yml and the
 * chat_message of each request the controller recorded. Edits made through config() take effect
 * when they come before start() or before a "daldetia reload". await() polls the output, so
 * replies that appear after run returns still count.
 */
package ai.daldetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import github.scarsz.discordsrv.DiscordSRV;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInController;
import stubs.StandInServer;

/** Runs DaldeTia in the stand-in server against the controller stand-in, as the README's start does. */
class DaldeTiaTest {
    /**
     * JUnit gives each test a fresh folder, so config.yml from one test never reaches another. A
     * restart within one test reuses the folder, which is how the saved key and config edits
     * survive start().
     */
    @TempDir
    File dir;
    StandInController controller;
    StandInServer server;
    DaldeTia plugin;

    @BeforeEach
    void startController() throws Exception {
        // DOMAIN is static, so it must be set before start() for the plugin's startup requests to
        // reach this controller. Running before every test also undoes a test that repoints
        // DOMAIN, as the controller-error test does.
        controller = new StandInController(0, "Tia");
        DaldeTia.DOMAIN = controller.url();
    }

    @AfterEach
    void stopAll() {
        // server is null when a test never started one, or set it to null after stopping it, as
        // the Discord test does.
        if (server != null) server.stop();
        controller.stop();
        // Keeps plugins requested by one test from loading in the next. The last test shows that
        // without this property %player_name% stays unfilled.
        System.clearProperty("standin.plugins");
    }

    private void start(String... lines) throws Exception {
        // Stopping the old server first lets a test restart on the same folder with a changed
        // config.
        if (server != null) server.stop();
        server = new StandInServer(dir);
        // The cast needs the class loaded from target/classes to be DaldeTia, so the project must
        // be compiled before these tests run.
        plugin = (DaldeTia) server.onMain(() -> server.load(new File("target/classes")));
        // Lines run in the order given, so "op admin" must come before the admin's commands and a
        // give before chat that names the item.
        for (String line : lines) server.run(line);
    }

    private File configFile() {
        return new File(dir, "plugins/DaldeTia/config.yml");
    }

    /** Sets a value in plugins/DaldeTia/config.yml, which starts as the shipped one. */
    private void config(String path, Object value) throws Exception {
        // The copy is made only when the file is absent, so earlier edits in the same test are
        // kept. Loading a missing file gives an empty configuration, so without the copy
        // config.yml would hold only this one key.
        if (!configFile().exists()) {
            configFile().getParentFile().mkdirs();
            Files.copy(new File("target/classes/config.yml").toPath(), configFile().toPath());
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile());
        config.set(path, value);
        config.save(configFile());
    }

    /** Waits for a printed line that starts with the text, and returns it. */
    private String await(String start) throws InterruptedException {
        // 500 passes with 20 ms sleeps give about ten seconds before the test fails with all
        // output attached. Every line already printed counts, so an await must name text no
        // earlier line starts with. For example, "you said: Tia" is awaited after "you said:
        // tia!", and the two differ only in case.
        for (int i = 0; i < 500; i++) {
            for (String line : server.output) {
                if (line.startsWith(start)) return line;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No line starting with: " + start + "\n" + String.join("\n", server.output));
    }

    private boolean printed(String start) {
        // Checks once without waiting, so assertFalse(printed(...)) only rules out lines printed
        // so far. Tests call it after awaiting a reply that came later.
        return server.output.stream().anyMatch(line -> line.startsWith(start));
    }

    private List<String> queries() {
        // Tests compare these texts with exact lists, so the item names and role text the plugin
        // added are part of what they check.
        return controller.queries.stream().map(q -> q.getString("chat_message")).collect(Collectors.toList());
    }

    @Test
    void enablesWithoutControllerAndShowsUsage() throws Exception {
        // With the controller down the handshake fails. The plugin must still enable, write
        // config.yml and print usage for the bare console command, without logging anything at
        // SEVERE.
        controller.stop();
        start("daldetia");
        assertTrue(plugin.isEnabled());
        assertFalse(plugin.CONNECTED);
        assertTrue(configFile().isFile());
        assertTrue(printed("| Base Commands: /daldetia, /chatbot, /cbp, /talkingbot"));
        assertFalse(printed("[SEVERE]"));
    }

    @Test
    void handshakeSavesIssuedKeyAndSendsItOnRestart() throws Exception {
        start();
        await("[INFO] [DaldeTia] Successfully connected");
        String key = YamlConfiguration.loadConfiguration(configFile()).getString("API_KEY");
        assertNotNull(key);
        // The restart reuses the folder. CONNECTED is asserted without awaiting, and the key on
        // disk must still be the one issued at the first start.
        start();
        assertTrue(plugin.CONNECTED);
        assertEquals("Tia", plugin.BOT_NAME);
        assertEquals(key, YamlConfiguration.loadConfiguration(configFile()).getString("API_KEY"));
    }

    @Test
    void keyTheControllerNeverIssuedIsRejected() throws Exception {
        config("API_KEY", "never-issued");
        start("player1: hi Tia?");
        await("[INFO] [DaldeTia] Error. You most likely have an invalid API key");
        assertFalse(plugin.CONNECTED);
        // The rejected key means the chat naming the bot must not reach the controller.
        assertEquals(List.of(), controller.queries);
    }

    @Test
    void dashboardLinkForConsoleAndOpsOnly() throws Exception {
        start("op admin", "daldetia dashboard", "admin: /daldetia dashboard", "player1: /daldetia dashboard");
        // matches() needs the whole line to fit, so the link must end the line with "?=" and 32
        // lowercase hex digits. The console line has no colour codes, while the op's line keeps
        // the section-sign codes.
        assertTrue(await("CHATBOTPRO: Dashboard loaded at: ").matches(".*https://dashboard\\.example/\\?=[0-9a-f]{32}"));
        assertTrue(await("[admin] \u00A7e\u00A7lCHATBOT\u00A76\u00A7lPRO\u00A77: Dashboard loaded at: ").matches(".*https://dashboard\\.example/\\?=[0-9a-f]{32}"));
        await("[player1] You don't have permission to do that.");
    }

    @Test
    void chatNamingTheBotIsAnsweredToEveryPlayerWithTheHeldItem() throws Exception {
        start("give player1 DIAMOND_SWORD Excalibur", "player2: hello all", "player1: hey TIA, what is [item]?");
        await("[player2] <Tia> Hi player1, you said: hey TIA, what is Excalibur, player1?");
        await("[player1] <Tia> Hi player1, you said: hey TIA, what is Excalibur, player1?");
        // player2 was given nothing, so its [i] becomes the type name AIR.
        server.run("player2: tia, caf\u00E9, I hold [i].");
        await("[player2] <Tia> Hi player2, you said: tia, caf\u00E9, I hold AIR, player2.");
        // Worked case: "what is [item]?" is sent as "what is Excalibur?", and the reply gains the
        // tag before its closing mark, giving "Excalibur, player1?". The bot was named as TIA, tia
        // and Tia, so name matching ignores case.
        assertEquals(List.of("hey TIA, what is Excalibur?", "tia, caf\u00E9, I hold AIR."), queries());
    }

    @Test
    void replyKeepsTextAfterItsLastPunctuationAndIsTaggedWhenSet() throws Exception {
        start("player1: tia! Is $5 it? yes");
        // The text "yes" follows the last punctuation, so the tag goes at the very end and the
        // inner "?" stays in place.
        await("[player1] <Tia> Hi player1, you said: tia! Is $5 it? yes, player1");
        config("replies.tag-player", false);
        server.run("daldetia reload");
        server.run("player1: Tia");
        // Comparing the whole awaited line proves that no ", player1" follows once tag-player is
        // off.
        assertEquals("[player1] <Tia> Hi player1, you said: Tia", await("[player1] <Tia> Hi player1, you said: Tia"));
    }

    @Test
    void onlyPermittedChatNamingTheBotIsQueried() throws Exception {
        config("permissions.talk-to-bot", "daldetia.talk");
        start("op admin", "player1: hello there", "player1: hi tia", "admin: hi TIA");
        await("[admin] <Tia> Hi admin, you said: hi TIA");
        // player1's lines are not sent: "hello there" does not name the bot, and player1 lacks
        // daldetia.talk. Only the op admin's "hi TIA" goes out.
        assertEquals(List.of("hi TIA"), queries());
    }

    @Test
    void premiumScansAllChatUnlessScanAllIsOff() throws Exception {
        start("player1: tia?");
        await("[player1] <Tia> Hi player1, you said: tia");
        // Premium is granted on the controller for the key saved at the handshake.
        controller.setPremium(YamlConfiguration.loadConfiguration(configFile()).getString("API_KEY"), true);
        server.run("player1: tia, am I premium?");
        await("[player1] <Tia> Hi player1, you said: tia, am I premium");
        server.run("player1: hello all");
        // "hello all" names no bot, yet it is answered once premium is on.
        await("[player1] <Tia> Hi player1, you said: hello all");
        config("premium.scan-all-messages-for-questions", false);
        server.run("daldetia reload");
        // With scan-all off after the reload, "bye all" must not be sent, while "bye tia" still
        // is.
        server.run("player1: bye all");
        server.run("player1: bye tia");
        await("[player1] <Tia> Hi player1, you said: bye tia");
        assertEquals(List.of("tia?", "tia, am I premium?", "hello all", "bye tia"), queries());
    }

    @Test
    void repliesOnlyToSenderWhenSet() throws Exception {
        config("replies.send-replies-only-to-sender", true);
        start("player2: joined", "player1: tia?");
        await("[player1] <Tia> Hi player1");
        // Checked after player1's reply arrives, because that run produces only that one reply.
        assertFalse(printed("[player2] <Tia>"));
    }

    @Test
    void toggledOffPlayerIsNeitherAnsweredNorQueried() throws Exception {
        start("player1: /daldetia toggle", "player1: tia?", "player2: tia, you there?");
        await("[player1] You will no longer receive messages from Tia.");
        await("[player2] <Tia> Hi player2");
        assertFalse(printed("[player1] <Tia>"));
        // Only player2's question reaches the controller, because player1 toggled off first.
        assertEquals(List.of("tia, you there?"), queries());
        // For a player who is not op, the bare command toggles back.
        server.run("player1: /daldetia");
        await("[player1] You will now receive messages from Tia.");
        config("permissions.toggle-receiving-bot-messages", "daldetia.toggle");
        server.run("daldetia reload");
        // Once the toggle needs daldetia.toggle, player1 is refused, even through the /talkingbot
        // alias.
        server.run("player1: /talkingbot toggle");
        await("[player1] You don't have permission to do that.");
    }

    @Test
    void reloadReadsConfigAgainForConsoleAndOps() throws Exception {
        start("op admin", "player1: /daldetia reload");
        await("[player1] You don't have permission to do that.");
        config("replies.reply-format", "[%bot_name%] %message%");
        server.run("daldetia reload");
        await("DaldeTia config reloaded.");
        server.run("admin: /chatbot reload");
        await("[admin] DaldeTia config reloaded.");
        server.run("player1: tia?");
        // Worked case: "[%bot_name%] %message%" with "tia?" gives "[Tia] Hi player1, you said:
        // tia, player1?".
        await("[player1] [Tia] Hi player1, you said: tia, player1?");
    }

    @Test
    void usageInColourForOpsWhileOthersToggle() throws Exception {
        start("op admin", "admin: /daldetia help", "player1: /daldetia help");
        await("[admin] \u00A78\u00A7l| \u00A7fBase Commands: \u00A77/daldetia, /chatbot, /cbp, /talkingbot");
        // The same help command shows the op coloured usage but toggles player1.
        await("[player1] You will no longer receive messages from Tia.");
    }

    @Test
    void controllerErrorsClearPremiumOrLogTheLimitAndSendNoReply() throws Exception {
        start("player1: joined");
        // Listens on a free loopback port and answers every request with the current status and no
        // body (-1).
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array lets the test change the status the lambda reads; a plain local int
        // would have to be effectively final.
        int[] status = {402};
        own.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        own.start();
        // Repointed only after start(), so the handshake still reached the controller.
        DaldeTia.DOMAIN = "http://127.0.0.1:" + own.getAddress().getPort() + "/";
        try {
            // Premium is forced on so that the 402 answer has something to clear.
            plugin.IS_PREMIUM = true;
            server.run("player1: tia?");
            await("[INFO] [DaldeTia] Premium subscription was not renewed");
            assertFalse(plugin.IS_PREMIUM);
            status[0] = 429;
            server.run("player1: tia?");
            await("[INFO] [DaldeTia] Chatbot daily reply limit has been reached.");
            assertFalse(printed("[player1] <Tia>"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            own.stop(0);
        }
    }

    @Test
    void discordMessagesNamingTheBotAreRelayedUntilTheIntegrationIsOff() throws Exception {
        // The property stays set across the restart below until stopAll clears it.
        System.setProperty("standin.plugins", "DiscordSRV");
        config("premium.discordsrv-integration", true);
        start("#general player2 (Admin, Builder): hi Tia, are you there?", "#general player2: hello all");
        await("#general (reply to player2): Hi player2, you said: hi Tia, are you there?.  (IGNORE) Their Roles: Admin, Builder");
        // Worked case: ". \n(IGNORE) Their Roles: " and the role names joined by ", " are appended
        // to the message. "hello all" names no bot and is not sent.
        assertEquals(List.of("hi Tia, are you there?. \n(IGNORE) Their Roles: Admin, Builder"), queries());
        server.stop();
        // DiscordSRV.api is static and outlives the server. unsubscribe returning false shows the
        // plugin already removed its listener on stop.
        assertFalse(DiscordSRV.api.unsubscribe(plugin.discordSRVListener));
        // Set to null so start() does not stop this server a second time.
        server = null;
        start();
        config("premium.discordsrv-integration", false);
        server.run("daldetia reload");
        server.run("#general player2: tia?");
        assertFalse(DiscordSRV.api.unsubscribe(plugin.discordSRVListener));
        // After the integration is turned off and reloaded, the listener is gone and "tia?" adds
        // no query to the single earlier one.
        assertEquals(1, controller.queries.size());
    }

    @Test
    void placeholdersAreFilledForTheAskingPlayerWhenPlaceholderApiIsPresent() throws Exception {
        System.setProperty("standin.plugins", "PlaceholderAPI");
        config("replies.reply-format", "%bot_name% to %player_name%: %message%");
        start("player2: joined", "player1: tia?");
        await("[player2] Tia to player1: Hi player1");
        System.clearProperty("standin.plugins");
        start("player2: joined", "player1: tia?");
        // Without PlaceholderAPI, %player_name% stays as typed, while %bot_name% and %message% are
        // still filled.
        await("[player2] Tia to %player_name%: Hi player1");
    }
}
