package com.hp.mw.jmx.modelmbean;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;

import java.util.List;

import javax.management.Descriptor;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Adds only a list-to-array helper; construction is passed straight to ModelMBeanOperationInfo.
 */
public class ExtendedModelMBeanOperationInfo
extends ModelMBeanOperationInfo
{
    // Class Level Data
    private static final String CLASS = ExtendedModelMBeanOperationInfo.class.getName();
    private    transient LogChannel m_channel = LogChannelFactory.getChannel();


    // ============================================================
    // CONSTRUCTORS
    // ============================================================

    /**
     * Creates a ExtendedModelMBeanOperationInfo object with the specified
     * value.
     *
     * @param name        The name of the method.
     * @param description A human readable description of the operation.
     * @param signature   The list of parameters for the operation.
     * @param type        The return type of the method.
     * @param impact      The impact of the operation.
     * @param descriptor  The descriptor. If null is set to be empty.
     */
    public ExtendedModelMBeanOperationInfo ( String name, String description,
                                             MBeanParameterInfo signature[], String type,
                                             int impact, Descriptor descriptor )
    {
        super ( name, description, signature, type, impact, descriptor );
    }


    /**
     * Every element must be a ModelMBeanOperationInfo, or arraycopy throws ArrayStoreException. A
     * null list throws NullPointerException, and an empty list gives a zero-length array.
     */
    public static ModelMBeanOperationInfo[] toOperationArray ( List source )
    {
        ModelMBeanOperationInfo target[] = new ModelMBeanOperationInfo[source.size()];
        System.arraycopy ( source.toArray(), 0, target, 0, source.size() );
        return target;
    }
}
