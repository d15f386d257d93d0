/*
 * Checks that JavaVersion reports the running JVM's feature release, and that its Java 9 check
 * agrees with that number.
 */
package app.version;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JavaVersionTest {

    @Test
    public void matchesRunningJvmMajorVersion() {
        assertEquals(Runtime.version().feature(), JavaVersion.getJavaVersion());
        assertEquals(Runtime.version().feature() >= 9, JavaVersion.isJava9OrLater());
    }
}
