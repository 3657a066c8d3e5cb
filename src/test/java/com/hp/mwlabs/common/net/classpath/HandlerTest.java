package com.hp.mwlabs.common.net.classpath;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HandlerTest {
    @BeforeAll
    static void installUrlHandlers() throws Exception {
        Class.forName("com.hp.mw.common.lang.AbstractApplication");
    }

    @Test
    void opensClassPathResourcesAndReportsMissingOnes() throws Exception {
        URL url = new URL("classpath:///com/hp/mw/jmx/modelmbean/ModelMBeanInfoBuilder.properties");
        try (InputStream in = url.openConnection().getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "ISO-8859-1").contains("6="));
        }
        assertThrows(FileNotFoundException.class,
            () -> new URL("classpath:///com/hp/no/Such.mbean").openConnection().getInputStream());
    }
}
