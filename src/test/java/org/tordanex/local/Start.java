package org.tordanex.local;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric for -Dseconds (30 by default) and prints the screen each
 * time it changes. Not part of the test run; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() {
        Host host = new Host();
        String last = "";
        try {
            for (long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000L; System.currentTimeMillis() < end;) {
                String screen = host.screen();
                if (!screen.equals(last)) System.out.println("---- screen\n" + (last = screen));
                host.run(200);
            }
        } finally { host.close(); }
    }
}
