/*
 * Checks each kind of custom command end to end. Every test starts a fresh proxy through
 * StandInProxy with the test config files. It types console lines that join players and make them
 * chat or tab-complete, then compares the lines printed to each player or the console, in order.
 * The expectations cover variables, permissions, allowed servers, raw text, broadcasts, run
 * entries, delays, conditions, titles, teleport, console runs, blocking and completion.
 */
package it.calnodex.mycommand_bungee;

import static it.calnodex.mycommand_bungee.StandInProxy.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands of src/test/resources/commands.yml, typed by players joined with protocol 767 (on
 * lobby) or 47 (sent to legacy), or run from the console.
 */
class CustomCommandsTest {

    @TempDir
    Path dir;

    /**
     * Each test gets its own temporary folder, so the proxies never share config or output.
     */
    private List<String> run(String... console) throws Exception {
        return new StandInProxy(StandInProxy.folder(dir, true)).send(console).stop();
    }

    @Test
    void textFillsTheVariablesAndColours() throws Exception {
        List<String> out = run("join Alex 767", "chat Alex /greet Steve 5");
        // The reply is filled with Alex's name and the typed words, and its & codes arrive as §
        // codes.
        assertEquals(List.of("§aHi §eAlex§a, Steve 5 (Steve 5) []"), to("Alex", out));
    }

    @Test
    void permissionNodeAndAllowedServers() throws Exception {
        List<String> out = run("join Alex 767", "join Sam 47 test.staff", "join Leo 767 bmycmd.admin",
                "chat Alex /staff", "chat Sam /staff", "chat Leo /staff", "chat Alex /lobbyonly", "chat Sam /lobbyonly");
        // Alex lacks test.staff and is refused, while on lobby he may use /lobbyonly.
        assertEquals(List.of("§f§cNo staff", "§fIn the lobby"), to("Alex", out));
        // Sam holds test.staff but is on legacy, where /lobbyonly answers "Not here".
        assertEquals(List.of("§fStaff only", "§f§cNot here"), to("Sam", out));
        // Leo holds only bmycmd.admin and is still let in.
        assertEquals(List.of("§fStaff only"), to("Leo", out));
    }

    @Test
    void rawTextJoinsItsSegmentsWithHoverAndClick() throws Exception {
        List<String> out = run("join Alex 767", "chat Alex /link");
        assertEquals(List.of("§f§fOpen §f§e[here] [hover SHOW_TEXT: §f§fLine one§f§f\\n§fLine two] [click RUN_COMMAND: /greet]"), to("Alex", out));
    }

    @Test
    void broadcastsReachEveryoneOrTheChosenServersAndPermission() throws Exception {
        // /vipnews reaches only Sam: Alex holds test.vip but is on lobby, and Leo is on legacy
        // without it.
        List<String> out = run("join Alex 767 test.vip", "join Sam 47 test.vip", "join Leo 47", "chat Alex /news", "chat Alex /vipnews");
        assertEquals(List.of("§6News from Alex"), to("Alex", out));
        assertEquals(List.of("§6News from Alex", "§f§fVIP [hover SHOW_TEXT: §f§fHover] [click SUGGEST_COMMAND: /vip]"), to("Sam", out));
        assertEquals(List.of("§6News from Alex"), to("Leo", out));
    }

    @Test
    void runCommandEntriesRunAsThePlayerAndRunAsProxyAsTheConsole() throws Exception {
        List<String> out = run("join Alex 767", "join Sam 767", "chat Alex /run x", "chat Alex /proxyrun");
        // Alex's lines come from the entries of /run in order; the "No permission" line is a run
        // entry whose command he may not use.
        assertEquals(List.of("§fText to Alex", "§fBroadcast by Alex", "§f§cNo permission", "§aHi §eAlex§a, x  (x) []"), to("Alex", out));
        assertEquals(List.of("§fBroadcast by Alex"), to("Sam", out));
        assertTrue(out.contains("[INFO] Logged x"), String.join("\n", out));
        // The broadcast also reaches the console, and the entry run as the proxy prints a list
        // line there.
        assertEquals(List.of("§fBroadcast by Alex", "§f§e1) §agreet §f/greet §7TEXT"), to("CONSOLE", out).subList(0, 2));
    }

    @Test
    void delayRunsTheEntryAndTheRestLaterInOrder() throws Exception {
        List<String> out = run("join Alex 767", "chat Alex /later", "chat Alex /greet");
        // "Second" and "Third" come after the /greet typed later, so the delay holds back its own
        // entry and every one after it.
        assertEquals(List.of("§fFirst", "§aHi §eAlex§a,   () []", "§fSecond", "§fThird"), to("Alex", out));
    }

    @Test
    void scriptConditionsPickTheEntries() throws Exception {
        List<String> out = run("join Alex 767", "join Sam 767 test.vip", "chat Alex /check 5", "chat Sam /check x", "chat Alex /check x",
                "chat Alex /same");
        // Alex without test.vip gets "A number" for 5 and "Neither" for x; /same answers "Same"
        // and then "Neither".
        assertEquals(List.of("§fA number", "§fNeither", "§fSame", "§fNeither"), to("Alex", out));
        assertEquals(List.of("§fA vip"), to("Sam", out));
    }

    @Test
    void titleGoesToThePlayerAndBroadcastTitleToEveryone() throws Exception {
        // The player's title carries a subtitle with his name; the console-run alert title reaches
        // both players.
        List<String> out = run("join Alex 767", "join Sam 47", "chat Alex /welcome", "bmycmd-run /alert");
        assertEquals(List.of("Alex title: §6Hello subtitle: §fAlex", "Alex title: §fAlert", "Sam title: §fAlert"),
                out.stream().filter(line -> line.contains(" title: ")).toList());
    }

    @Test
    void bungeeTpMovesThePlayer() throws Exception {
        assertTrue(run("join Alex 767", "chat Alex /legacy").contains("Alex is on legacy"));
    }

    @Test
    void consoleRunsCommandsAndPlayersMayNot() throws Exception {
        // Sam holds bmycmd.run but is still refused in game; tab completion after the command
        // offers player names.
        List<String> out = run("join Alex 767", "join Sam 767 bmycmd.run", "bmycmd-run /greet Steve", "bmycmd-run /nothing",
                "chat Sam /bmycmd-run /greet", "tab Alex /bmycmd-run S");
        assertTrue(out.contains("INFO [BMyCmd] §aHi §eCONSOLE§a, Steve  (Steve) []"), String.join("\n", out));
        // An unknown input gives the console both the not-found line and the slash reminder.
        assertEquals(List.of("§f§cNo command found with this input. Check with §e/bmycmd list §cif it's correct.",
                "§f§cDo not forget to put the slash / before the command."), to("CONSOLE", out));
        assertEquals(List.of("§f§cYou can't use this command from the game."), to("Sam", out));
        assertTrue(out.contains("Alex tab: Sam"), String.join("\n", out));
    }

    @Test
    void proxyCommandsAreBlockedOnTheListedServersOnly() throws Exception {
        Path config = StandInProxy.folder(dir, true).resolve("plugins/BMyCmd/config.yml");
        // Turns on the blocking of proxy commands for the listed servers, which include legacy but
        // not lobby.
        Files.writeString(config, Files.readString(config).replace("ENABLE: false", "ENABLE: true"));
        List<String> out = new StandInProxy(dir).send("join Sam 47", "join Alex 767", "chat Sam /run", "chat Sam /greet",
                "chat Sam /bmycmd", "chat Sam /hidden", "chat Sam hello", "chat Alex /bmycmd").stop();
        // On legacy, /run and /bmycmd are blocked while /greet and /hidden get through; plain chat
        // still reaches the server.
        assertEquals(List.of("§f§cBlocked", "§aHi §eSam§a,   () []", "§f§cBlocked", "§fHidden"), to("Sam", out));
        assertTrue(out.contains("Sam -> legacy: hello"), String.join("\n", out));
        // Alex on lobby is not blocked and reaches bmycmd's own permission check.
        assertEquals(List.of("§f§cNo permission"), to("Alex", out));
    }

    @Test
    void tabCompletionListsTheRegisteredCommands() throws Exception {
        List<String> out = run("join Alex 767", "tab Alex /g", "tab Alex /hi");
        // "/hi" matches no command, so the tab line is empty.
        assertTrue(out.containsAll(List.of("Alex tab: /greet", "Alex tab: ")), String.join("\n", out));
    }
}
