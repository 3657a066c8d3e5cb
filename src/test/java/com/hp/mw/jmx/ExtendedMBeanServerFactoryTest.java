package com.hp.mw.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

class ExtendedMBeanServerFactoryTest {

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
        ExtendedMBeanServer server = ExtendedMBeanServerFactory.getMBeanServer();
        assertSame(server, ExtendedMBeanServerFactory.getMBeanServer());
        Context global = (Context) new InitialContext(System.getProperties()).lookup("global");
        assertSame(server, global.lookup("mbean-server"));

        ObjectName name = new ObjectName("test:type=Greeter");
        server.registerMBean(new Greeter(), name);
        assertEquals("hello", server.getAttribute(name, "Greeting"));
        GreeterMBean proxy = (GreeterMBean) new ExtendedMBeanServerFactory().getMBeanProxy(name);
        assertEquals("hello", proxy.getGreeting());

        assertEquals(new ObjectName("JMImplementation:type=MBeanServerDelegate"),
            ExtendedMBeanServerFactory.getMBeanServerName());
        assertEquals(new ObjectName("global:name=timer"), ExtendedMBeanServerFactory.getMBeanTimerName());
    }
}
