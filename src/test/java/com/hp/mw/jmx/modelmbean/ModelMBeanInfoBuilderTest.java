/*
 * Checks ModelMBeanInfoBuilder's three ways to build info: a metadata file found for the target,
 * introspection of the target class, and step-by-step building. Each result is inspected directly
 * and also registered as a RequiredModelMBean over its target on one shared JDK MBean server.
 * SERVER is static and shared by every test, so each registration uses its own name, since a
 * repeated ObjectName would be rejected by the server. installUrlHandlers runs once before the
 * tests, so the classpath: URLs used to locate metadata can be opened.
 */
package com.hp.mw.jmx.modelmbean;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModelMBeanInfoBuilderTest {
    /**
     * Starts at level 3. isOn has no setter, so "On" is read-only. boost adds steps to the level
     * and returns the reason followed by the new level.
     */
    public static class Heater {
        private int m_level = 3;
        public int getLevel() { return m_level; }
        public void setLevel(int level) { m_level = level; }
        public boolean isOn() { return m_level > 0; }
        public String boost(String reason, int steps) { m_level += steps; return reason + m_level; }
    }

    /**
     * Has no metadata file, so the builder has to introspect it.
     */
    public static class Lamp {
        private String m_color = "red";
        public String getColor() { return m_color; }
        public void setColor(String color) { m_color = color; }
    }

    private static final MBeanServer SERVER = MBeanServerFactory.newMBeanServer();

    @BeforeAll
    static void installUrlHandlers() throws Exception {
        // The application base installs DefaultURLStreamHandlerFactory, which serves classpath: URLs.
        Class.forName("com.hp.mw.common.lang.AbstractApplication");
    }

    private static ObjectName register(ModelMBeanInfo info, Object target, String name) throws Exception {
        RequiredModelMBean mbean = new RequiredModelMBean(info);
        // "ObjectReference" binds the model MBean to this exact target object.
        mbean.setManagedResource(target, "ObjectReference");
        ObjectName objectName = new ObjectName("test:name=" + name);
        SERVER.registerMBean(mbean, objectName);
        return objectName;
    }

    @Test
    void metadataFileGivesAttributesOperationsAndRoles() throws Exception {
        // Maps the role keys to role names. The metadata file is expected to give Level's setter
        // the Administrator role only and getLevel both roles.
        Map roleMap = new HashMap();
        roleMap.put("admin", "Administrator");
        roleMap.put("ops", "Operator");
        Heater heater = new Heater();
        ModelMBeanInfo info = ModelMBeanInfoBuilder.buildInfoFromTargetOrURL(heater, roleMap);

        // The descriptor field is expected to come from the Heater metadata, not from the class
        // name.
        assertEquals("heater", info.getMBeanDescriptor().getFieldValue("name-suffix"));
        assertTrue(info.getAttribute("Level").isWritable());
        assertTrue(info.getAttribute("On").isIs());
        assertFalse(info.getAttribute("On").isWritable());
        assertEquals(Arrays.asList("Administrator"),
            Arrays.asList((String[]) info.getAttribute("Level").getDescriptor().getFieldValue("setterRoles")));
        ModelMBeanOperationInfo getter = info.getOperation("getLevel");
        assertEquals("int", getter.getReturnType());
        assertEquals(2, ((String[]) getter.getDescriptor().getFieldValue("roles")).length);
        assertNotNull(info.getOperation("isOn"));
        // On is read-only, so there is no setOn operation.
        assertNull(info.getOperation("setOn"));
        ModelMBeanOperationInfo boost = info.getOperation("boost");
        assertEquals(ModelMBeanOperationInfo.ACTION, boost.getImpact());
        // Parameter types come out as full class names, such as java.lang.String.
        assertEquals("java.lang.String", boost.getSignature()[0].getType());
        // An operation the target lacks is still listed, and an unknown impact becomes UNKNOWN.
        assertEquals(ModelMBeanOperationInfo.UNKNOWN, info.getOperation("vent").getImpact());

        ObjectName name = register(info, heater, "heater");
        // Setting 7 writes through to the heater and reads back as 7.
        SERVER.setAttribute(name, new Attribute("Level", 7));
        assertEquals(7, heater.getLevel());
        assertEquals(7, SERVER.getAttribute(name, "Level"));
        // boost("cold", 2) raises the level from 7 to 9 and returns "cold" plus 9, giving "cold9".
        assertEquals("cold9", SERVER.invoke(name, "boost", new Object[] {"cold", 2},
            new String[] {"java.lang.String", "int"}));
    }

    @Test
    void targetWithoutMetadataIsIntrospected() throws Exception {
        Lamp lamp = new Lamp();
        // With no metadata found and a null role map, the info comes from the class: the class
        // name, the String type of Color and a setColor operation.
        ModelMBeanInfo info = ModelMBeanInfoBuilder.buildInfoFromTargetOrURL(lamp, null);

        assertEquals(Lamp.class.getName(), info.getClassName());
        assertEquals("java.lang.String", info.getAttribute("Color").getType());
        assertNotNull(info.getOperation("setColor"));
    }

    @Test
    void attributesAreReadFromTheTargetEachTime() throws Exception {
        // Two model MBeans over one Heater, one built from the file and one introspected, check
        // that neither keeps its own copy of the value.
        Heater heater = new Heater();
        ObjectName fromFile = register(ModelMBeanInfoBuilder.buildInfoFromTargetOrURL(heater, null), heater, "fromFile");
        ObjectName introspected = register(ModelMBeanInfoBuilder.buildInfoFromTarget(heater), heater, "introspected");
        SERVER.setAttribute(fromFile, new Attribute("Level", 7));
        // A write through one MBean is seen through the other, because both read the same target.
        assertEquals(7, SERVER.getAttribute(introspected, "Level"));
        heater.setLevel(10);
        // A change made directly on the heater shows up through both MBeans, so attribute values
        // are expected to be read from the target on each get, not cached.
        assertEquals(10, SERVER.getAttribute(fromFile, "Level"));
        assertEquals(10, SERVER.getAttribute(introspected, "Level"));
    }

    @Test
    void stepByStepBuilderGivesUsableInfo() throws Exception {
        Lamp lamp = new Lamp();
        ModelMBeanInfoBuilder builder = new ModelMBeanInfoBuilder();
        builder.setClassName(Lamp.class.getName());
        builder.setDescription("a lamp");
        // A "Lamp" prefix with property "color" is expected to give the attribute name
        // "LampColor", backed by the lamp's getColor and setColor.
        builder.addProperty("Lamp", "color", false, lamp, "java.lang.String");
        ModelMBeanInfo info = builder.getModelMBeanInfo();

        ObjectName name = register(info, lamp, "lamp");
        SERVER.setAttribute(name, new Attribute("LampColor", "blue"));
        assertEquals("blue", lamp.getColor());
        // The write reaches the lamp itself, and the read returns the same value through the
        // server.
        assertEquals("blue", SERVER.getAttribute(name, "LampColor"));
    }
}
