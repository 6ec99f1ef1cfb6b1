/*
 * Base class for app tests: before each test it starts the stub server, which also points the
 * JVM's HTTP proxy at it, then resets the device state; afterwards it stops the server.
 */
package com.branovo.jiecaone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Each test runs the app on a new device of the host, with the stub server in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.ShadowSandboxAuthority.class, Host.ShadowChildActivity.class, Host.ShadowOuterContext.class,
        Host.ShadowProviderUpdates.class })
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startHost() throws Exception {
        server = Host.startServer();
        Host.device();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
