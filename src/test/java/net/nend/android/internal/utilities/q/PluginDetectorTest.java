/*
 * Checks that PluginDetector reports true when reached through a plugin loader's class name, and
 * false when the test calls it directly.
 */
package net.nend.android.internal.utilities.q;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.nend.nendplugin.NativeAdLoader;

import org.junit.Test;

public class PluginDetectorTest {

    @Test
    public void detectsPluginCallersByTheirClassNames() {
        assertTrue(NativeAdLoader.load());
        assertFalse(PluginDetector.isCalledFromPlugin());
    }
}
