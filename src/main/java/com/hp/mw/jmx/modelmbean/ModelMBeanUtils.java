package com.hp.mw.jmx.modelmbean;

import java.lang.reflect.Method;

import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Static helpers with which ModelMBeanInfoBuilder turns the names and types of a .mbean metadata
 * file into JMX names, types and the target's methods.
 */
public class ModelMBeanUtils {

    /**
     * "port" becomes "Port", as ModelMBeanInfoBuilder.toAttributeName does.
     */
    public static String toUpperCammel(String name) {
        return ModelMBeanInfoBuilder.toAttributeName(name);
    }

    /**
     * Primitive and qualified names are kept, so "int" stays "int"; a simple name of a java.lang
     * class is qualified, so "String" becomes "java.lang.String". A blank type means "void".
     */
    public static String toClassName(String xmlType) {
        String type = (xmlType == null) ? "" : xmlType.trim();
        if (type.length() == 0) {
            return "void";
        }
        if (type.indexOf('.') != -1 || Character.isLowerCase(type.charAt(0))) {
            return type;
        }
        try {
            return Class.forName("java.lang." + type).getName();
        } catch (ClassNotFoundException e) {
            return type;
        }
    }

    /**
     * The public no-argument method getterName or, when that is blank, get&lt;attrName&gt; or
     * is&lt;attrName&gt;. Null when the target has none of them.
     */
    public static Method selectGetterMethod(Object target, String attrName, String attrType, String getterName) {
        if (getterName != null && getterName.trim().length() > 0) {
            return selectOperationMethod(target, getterName.trim(), new String[0]);
        }
        Method getter = selectOperationMethod(target, "get" + attrName, new String[0]);
        return (getter != null) ? getter : selectOperationMethod(target, "is" + attrName, new String[0]);
    }

    /**
     * The public method setterName or, when that is blank, set&lt;attrName&gt;, taking one parameter
     * of type attrType. Null when the target has none.
     */
    public static Method selectSetterMethod(Object target, String attrName, String attrType, String setterName) {
        String name = (setterName != null && setterName.trim().length() > 0) ? setterName.trim() : "set" + attrName;
        return selectOperationMethod(target, name, new String[] {attrType});
    }

    /**
     * The text after the last '.', so "a.b.getPort" becomes "getPort".
     */
    public static String toSimpleName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * INFO, ACTION and ACTION_INFO, in any case, give the matching impact; anything else gives
     * UNKNOWN.
     */
    public static int toImpact(String impact) {
        String value = (impact == null) ? "" : impact.trim();
        if (value.equalsIgnoreCase("INFO")) {
            return ModelMBeanOperationInfo.INFO;
        } else if (value.equalsIgnoreCase("ACTION")) {
            return ModelMBeanOperationInfo.ACTION;
        } else if (value.equalsIgnoreCase("ACTION_INFO")) {
            return ModelMBeanOperationInfo.ACTION_INFO;
        }
        return ModelMBeanOperationInfo.UNKNOWN;
    }

    /**
     * The public method of the target's class with this name whose parameter type names are
     * paramTypeNames, in order. Null when there is none.
     */
    public static Method selectOperationMethod(Object target, String name, String[] paramTypeNames) {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] paramTypes = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || paramTypes.length != paramTypeNames.length) {
                continue;
            }
            int j = 0;
            while (j < paramTypes.length && paramTypes[j].getName().equals(paramTypeNames[j])) {
                j++;
            }
            if (j == paramTypes.length) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * "a.b.C" becomes "a/b/C".
     */
    public static String dotsToSlashes(String name) {
        return name.replace('.', '/');
    }
}
