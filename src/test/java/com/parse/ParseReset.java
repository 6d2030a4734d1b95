/*
 * Sits in com.parse so that it can reach the plugin registries Parse keeps; the tests call it from
 * their @After methods.
 */
package com.parse;

/** Undoes Parse.initialize, which Robolectric's next Application would otherwise call a second time. */
public class ParseReset {

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // 1.13.1's destroy() fails in ParseCommandCache before it finishes the reset.
        }
        // Cleared even when destroy fails, so the registries are empty before the next initialize.
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
