/*
 * Builds ModelMBeanInfo from ExtendedModelMBeanAttributeInfo and ExtendedModelMBeanOperationInfo
 * through ModelMBeanInfoBuilder. It then runs a JDK RequiredModelMBean over a plain Dial object to
 * check that each attribute constructor form gives a working attribute. The attribute descriptor
 * names getCount as its getMethod, and RequiredModelMBean reaches a getter only through an
 * operation listed in the info. Each case therefore also adds a getCount operation, and setCount
 * too where the attribute is written.
 */
package com.hp.mw.jmx.modelmbean;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.management.Attribute;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

import org.junit.jupiter.api.Test;

class ExtendedModelMBeanAttributeInfoTest {
    /**
     * Plain bean with no MBean interface; all management metadata comes from the built info.
     */
    public static class Dial {
        private int m_count;
        public int getCount() { return m_count; }
        public void setCount(int count) { m_count = count; }
    }

    @Test
    void extendedInfosServeAModelMBeanAndSerialize() throws Exception {
        Dial dial = new Dial();
        ModelMBeanInfoBuilder builder = new ModelMBeanInfoBuilder();
        builder.setClassName(Dial.class.getName());
        // Seven-argument form with a trailing null. The flags make Count readable and writable but
        // not an is-getter.
        builder.addAttribute(new ExtendedModelMBeanAttributeInfo("Count", "int", "c", true, true, false, null));
        builder.addOperation(new ExtendedModelMBeanOperationInfo("getCount", "", new MBeanParameterInfo[0],
            "int", ModelMBeanOperationInfo.INFO, null));
        builder.addOperation(new ExtendedModelMBeanOperationInfo("setCount", "",
            new MBeanParameterInfo[] {new MBeanParameterInfo("count", "int", "")}, "void",
            ModelMBeanOperationInfo.ACTION, null));
        ModelMBeanInfo info = builder.getModelMBeanInfo();

        RequiredModelMBean mbean = new RequiredModelMBean(info);
        // "ObjectReference" is the managed resource type RequiredModelMBean accepts, binding calls
        // to this Dial instance.
        mbean.setManagedResource(dial, "ObjectReference");
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:name=dial");
        server.registerMBean(mbean, name);
        server.setAttribute(name, new Attribute("Count", 4));
        // Setting 4 through the server reaches Dial through the listed setCount operation.
        assertEquals(4, dial.getCount());

        // An info must survive serialization to cross a connector.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing fails if any info or descriptor field is not serializable. The read-back copy
        // must still name getCount as the getter.
        new ObjectOutputStream(bytes).writeObject(info);
        ModelMBeanInfo copy = (ModelMBeanInfo) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("getCount", copy.getAttribute("Count").getDescriptor().getFieldValue("getMethod"));
    }

    @Test
    void sixArgumentFormMakesAReadableTypedAttribute() throws Exception {
        Dial dial = new Dial();
        dial.setCount(5);
        ModelMBeanInfoBuilder builder = new ModelMBeanInfoBuilder();
        builder.setClassName(Dial.class.getName());
        // Six-argument form, which leaves out the final argument of the seven-argument form.
        builder.addAttribute(new ExtendedModelMBeanAttributeInfo("Count", "int", "c", true, true, false));
        builder.addOperation(new ExtendedModelMBeanOperationInfo("getCount", "", new MBeanParameterInfo[0],
            "int", ModelMBeanOperationInfo.INFO, null));
        RequiredModelMBean mbean = new RequiredModelMBean(builder.getModelMBeanInfo());
        mbean.setManagedResource(dial, "ObjectReference");
        // The 5 set directly on Dial is read back through getCount.
        assertEquals(5, mbean.getAttribute("Count"));
    }

    @Test
    void getterAndSetterFormMakesAReadableTypedAttribute() throws Exception {
        Dial dial = new Dial();
        dial.setCount(6);
        ModelMBeanInfoBuilder builder = new ModelMBeanInfoBuilder();
        builder.setClassName(Dial.class.getName());
        // Built from reflected getter and setter methods. Reading 6 shows the attribute name, type
        // and getter come out usable without being passed as strings.
        builder.addAttribute(new ExtendedModelMBeanAttributeInfo("Count", "c",
            Dial.class.getMethod("getCount"), Dial.class.getMethod("setCount", int.class)));
        builder.addOperation(new ExtendedModelMBeanOperationInfo("getCount", "", new MBeanParameterInfo[0],
            "int", ModelMBeanOperationInfo.INFO, null));
        RequiredModelMBean mbean = new RequiredModelMBean(builder.getModelMBeanInfo());
        mbean.setManagedResource(dial, "ObjectReference");
        assertEquals(6, mbean.getAttribute("Count"));
    }
}
