/*
 * Launches the app through SystemStandIn and prints each row of its track list on its own line; it
 * asserts nothing.
 */
package com.dalnobex.baransongs.miido;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric and prints the rows that its screen lists. Surefire runs
 * it only when asked: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SystemStandIn system = new SystemStandIn();
        // launch settles before it returns, so the rows include the work done at start.
        for (String row : SystemStandIn.rows(system.launch().get())) {
            System.out.println(row);
        }
    }
}
