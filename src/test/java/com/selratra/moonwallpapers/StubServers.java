package com.selratra.moonwallpapers;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.WallpaperServer;

/** Starts the wallpaper server stand-in once, before the first test (surefire's listener). */
public class StubServers extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        WallpaperServer.start(new File("stubs/server/catalogue.tsv"), new File("target/stub-tls"));
    }
}
