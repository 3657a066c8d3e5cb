/*
 * Checks that the factory keeps one MBean server per JVM, binds it in the JNDI global context, and
 * serves attributes and proxies for registered MBeans. It also checks that a settings bundle found
 * through the context class loader changes the name the server is bound under.
 */
package com.hp.mw.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtendedMBeanServerFactoryTest {

    /**
     * The interface name is the class name plus MBean, so the server exposes getGreeting as the
     * Greeting attribute.
     */
    public interface GreeterMBean {
        String getGreeting();
    }

    public static class Greeter implements GreeterMBean {
        public String getGreeting() {
            return "hello";
        }
    }

    @Test
    void oneServerPerJvmBoundInJndiServesMBeansAndProxies() throws Exception {
        // Repeated calls return the same instance, which is bound in the global context under
        // mbean-server; the InitialContext takes its settings from the system properties.
        ExtendedMBeanServer server = ExtendedMBeanServerFactory.getMBeanServer();
        assertSame(server, ExtendedMBeanServerFactory.getMBeanServer());
        Context global = (Context) new InitialContext(System.getProperties()).lookup("global");
        assertSame(server, global.lookup("mbean-server"));

        ObjectName name = new ObjectName("test:type=Greeter");
        server.registerMBean(new Greeter(), name);
        assertEquals("hello", server.getAttribute(name, "Greeting"));
        // A proxy from a new factory instance implements the MBean interface and forwards the
        // getter to the registered bean.
        GreeterMBean proxy = (GreeterMBean) new ExtendedMBeanServerFactory().getMBeanProxy(name);
        assertEquals("hello", proxy.getGreeting());

        // The server name is the standard delegate name, and the timer name is global:name=timer.
        assertEquals(new ObjectName("JMImplementation:type=MBeanServerDelegate"),
            ExtendedMBeanServerFactory.getMBeanServerName());
        assertEquals(new ObjectName("global:name=timer"), ExtendedMBeanServerFactory.getMBeanTimerName());
    }

    @Test
    void aConfiguredSelfContextNameFindsTheServerBoundUnderIt(@TempDir Path dir) throws Exception {
        // Writes a properties file at the path of the factory's bundle, setting
        // jndi-self-context-name to other-server.
        Path bundle = dir.resolve("com/hp/mw/jmx/ExtendedMBeanServerFactory.properties");
        Files.createDirectories(bundle.getParent());
        Files.writeString(bundle, "jndi-self-context-name=other-server\n");
        // the settings come from the context class loader first, and this one finds the written bundle first
        ClassLoader settings = new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader()) {
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(settings);
        try {
            // With these settings the same server is also found in the global context under
            // other-server.
            ExtendedMBeanServer server = ExtendedMBeanServerFactory.getMBeanServer();
            assertSame(server, ExtendedMBeanServerFactory.getMBeanServer());
            Context global = (Context) new InitialContext(System.getProperties()).lookup("global");
            assertSame(server, global.lookup("other-server"));
        } finally {
            // Restoring the thread's loader keeps the written settings from reaching other tests.
            thread.setContextClassLoader(loader);
        }
    }
}
