/*
 * Starts MainActivity under Robolectric, then uses Cordova's ConfigXmlParser to read the
 * config.xml carried by the activity's resources. It prints the launch URL and every plugin entry,
 * then checks the URL and that five service names each yield the expected plugin class. The
 * printing runs before any assertion, so the registered entries appear in the output even when a
 * check fails.
 */
package com.seldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldalio.appstate.SeldalioBackgroundStatePlugin;
import com.seldalio.corsabluetooth.SeldalioBluetoothPlugin;
import com.seldalio.darwin.plugins.cardreaders.sumup.SumupTerminal;
import com.seldalio.darwin.plugins.faremeterwidget.FareMeterWidget;
import com.seldalio.darwin.plugins.nativetimer.NativeTimer;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start; run alone (see README) it prints what config.xml registered. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndHandsOutEachPluginByItsConfigName() throws Exception {
        MainActivity activity = CordovaHost.start().get();

        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        System.out.println("MainActivity started, launch URL " + config.getLaunchUrl());
        for (PluginEntry entry : config.getPluginEntries()) {
            System.out.println("  plugin " + entry.service + " -> " + entry.pluginClass);
        }
        assertEquals("https://localhost/index.html", config.getLaunchUrl());

        // instanceof is false for null, so a name that yields no plugin fails the same way as a
        // name bound to the wrong class.
        assertTrue(CordovaHost.plugin(activity, "SeldalioBackgroundStatePlugin") instanceof SeldalioBackgroundStatePlugin);
        assertTrue(CordovaHost.plugin(activity, "SeldalioBluetoothPlugin") instanceof SeldalioBluetoothPlugin);
        assertTrue(CordovaHost.plugin(activity, "SumupTerminal") instanceof SumupTerminal);
        assertTrue(CordovaHost.plugin(activity, "FareMeterWidget") instanceof FareMeterWidget);
        assertTrue(CordovaHost.plugin(activity, "NativeTimer") instanceof NativeTimer);
    }
}
