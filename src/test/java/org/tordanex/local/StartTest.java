/*
 * Builds a fresh Host under Robolectric and checks that it first shows "[WhatsApp]" with
 * EngineService among its services, and that after host.run(3500) the linking screen with the
 * phone-number prompt is shown instead.
 */
package org.tordanex.local;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host;

    /**
     * Runs after each test, even a failed one; host stays null when its constructor threw, so
     * nothing is closed then.
     */
    @After public void close() { if (host != null) host.close(); }

    @Test public void splashThenLinkingScreenAndEngineStarted() {
        host = new Host();
        assertTrue(host.screen().contains("[WhatsApp]"));
        assertTrue(host.services.containsKey(EngineService.class));
        host.run(3500);
        String screen = host.screen();
        assertFalse(screen.contains("[WhatsApp]"));
        assertTrue(screen, screen.contains("Collega WhatsApp") && screen.contains("Numero con prefisso internazionale"));
    }
}
