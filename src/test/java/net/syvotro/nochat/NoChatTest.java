/*
 * Drives the plugin inside the stub Server: each test loads it from the test class path into the
 * target folder, joins players al and bo, runs its comma-separated console lines in order, and
 * only then checks the server log for every expected line.
 */
package net.syvotro.nochat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.bukkit.Server;
import org.junit.Test;

// Runs console lines; then each given line ("#": the prefix) is printed, or not if it starts with "!".
public class NoChatTest {

    private void check(String lines, String... printed) throws Exception {
        Server server = new Server(new File("target"));
        server.load(getClass().getClassLoader());
        for (String line : ("join al,join bo," + lines).split(",")) server.dispatch(line);
        for (String line : printed) {
            // Every '!' is stripped and '#' becomes the §8 colour code plus "[NoChat] " before the
            // lookup. For example, "![al] <bo> hi" passes only if "[al] <bo> hi" was never logged,
            // because its first character is '!'.
            assertEquals(line, line.charAt(0) != '!', server.log.contains(line.replace("!", "").replace("#", "\u00a78[NoChat] ")));
        }
    }

    @Test
    public void enabling() throws Exception {
        check("reload,al: /nochat,bo: hi", "[al] #Hidden.", "![al] <bo> hi");
    }

    @Test
    public void serverLock() throws Exception {
        check("nochat server,bo: /nochat server,op al,al: /nochat server", "#Console locked chat.", "[bo] #Denied.", "#al unlocked chat.");
    }

    @Test
    public void lockedChat() throws Exception {
        check("bo: /nochat,nochat server,op al,bo: hi,al: yo", "[bo] #Locked.", "![al] <bo> hi", "[al] <al> yo");
    }

    @Test
    public void personalMute() throws Exception {
        check("al: /nochat x,al: hi,nochat,al: /nochat", "[al] #Muted.", "![bo] <al> hi", "Only players can use this.", "[al] #Shown.");
    }

    @Test
    public void packetFilter() throws Exception {
        check("al: /nochat,bo: [NoChat] hi,title al Hi,title bo Hi,nochat server", "[al] #Console locked chat.", "![al] <bo> [NoChat] hi", "![al] Hi", "[bo] Hi");
    }

    @Test
    public void hooks() throws Exception {
        check("al: /nochat,quit al,join al,bo: hi,reload,bo: yo", "![al] <bo> hi", "[al] <bo> yo");
    }
}
