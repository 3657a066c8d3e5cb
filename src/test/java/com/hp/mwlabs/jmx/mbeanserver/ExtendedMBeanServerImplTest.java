/*
 * Exercises ExtendedMBeanServerImpl with login switched on. A call made with no Subject throws
 * RequiresLoginException carrying collectors; these are filled in and passed to login, which
 * returns a Subject, and the call then succeeds inside Subject.doAs with that Subject. A server
 * built with the no-argument constructor needs no login and serves MBean proxies.
 */
package com.hp.mwlabs.jmx.mbeanserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.mw.jmx.MBeanServerStubTest;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.SecurityUtils;
import com.hp.mw.security.collectors.Collector;

import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;

import javax.management.MBeanServerDelegateMBean;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtendedMBeanServerImplTest {

    @Test
    void withLoginOnCallsNeedTheSubjectOfAGoodLogin(@TempDir Path dir) throws Exception {
        ExtendedMBeanServerImpl server = MBeanServerStubTest.loginSwitchedServer(dir);

        RequiresLoginException required = assertThrows(RequiresLoginException.class, server::getMBeanCount);
        Collector[] collectors = required.getCollectors();
        // The first collector takes the user name and the second the password, the order the test
        // fills them in.
        assertEquals(2, collectors.length);

        collectors[0].setValue("alice");
        collectors[1].setValue("wrong");
        // A wrong password makes login throw, and the same collectors can then be corrected and
        // reused.
        assertThrows(LoginException.class, () -> server.login(collectors));

        collectors[1].setValue("secret");
        Subject subject = server.login(collectors);
        assertEquals("alice", SecurityUtils.getPrimaryPrincipal(subject).getPrincipal().getName());
        // The same call that was refused above now runs, because it is made under the Subject that
        // login returned.
        assertEquals(1, Subject.doAs(subject, (PrivilegedExceptionAction<Integer>) server::getMBeanCount));
    }

    @Test
    void aSubjectWithNoLoginRunsNoCall(@TempDir Path dir) throws Exception {
        ExtendedMBeanServerImpl server = MBeanServerStubTest.loginSwitchedServer(dir);
        // A Subject that did not come from login is refused in the same way as having no Subject
        // at all.
        assertThrows(RequiresLoginException.class,
            () -> Subject.doAs(new Subject(), (PrivilegedExceptionAction<Integer>) server::getMBeanCount));
    }

    @Test
    void proxiesServeMBeansOfBootstrapClasses() throws Exception {
        ExtendedMBeanServerImpl server = new ExtendedMBeanServerImpl();
        ObjectName delegate = new ObjectName("JMImplementation:type=MBeanServerDelegate");
        // The delegate's interface is a javax.management class, so the proxy must resolve it
        // through the bootstrap loader; its answer is compared with a direct getAttribute.
        assertEquals(server.getAttribute(delegate, "MBeanServerId"),
            ((MBeanServerDelegateMBean)server.getMBeanProxy(delegate)).getMBeanServerId());
    }
}
