/*
 * Moves a blueprint required capability through SWT drag and drop within this application. On
 * drag, a tree wrapper is unwrapped to its model and kept in the singleton, while only a fresh
 * timestamp goes out as native bytes. On drop, the kept capability is returned only when the bytes
 * match that timestamp, otherwise null.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class RealmBlueprintRequiredCapabilityTransfer extends
        ByteArrayTransfer {

    /**
     * Has to precede TYPE_NAME, whose initializer calls INSTANCE.hashCode().
     */
    private static final RealmBlueprintRequiredCapabilityTransfer INSTANCE = new RealmBlueprintRequiredCapabilityTransfer();
    public static final String TYPE_PREFIX = "pulse-realm-blueprint-required-capability-transfer-format";
    private static final String TYPE_NAME = TYPE_PREFIX + ":"
            + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
    private static final int TYPEID = registerType(TYPE_NAME);
    private RealmBlueprintRequiredCapability requiredCapability;
    private String timestamp;

    private RealmBlueprintRequiredCapabilityTransfer() {
    }

    protected int[] getTypeIds() {
        return new int[] { TYPEID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        // Overwrites whatever an earlier drag stored, so only the latest drag can be dropped.
        requiredCapability = getRealObject(object);
        timestamp = String.valueOf(System.currentTimeMillis());
        super.javaToNative(timestamp.getBytes(), transferData);
    }

    private RealmBlueprintRequiredCapability getRealObject(Object input) {
        if (input instanceof LightweightTreeWrapper) {
            input = ((LightweightTreeWrapper) input).getModel();
        }

        // A model or plain object of another type throws ClassCastException here.
        return (RealmBlueprintRequiredCapability) input;
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        byte[] rawBytes = (byte[]) super.nativeToJava(transferData);
        if (rawBytes == null) {
            return null;
        }

        String gotTimestamp = new String(rawBytes);
        // Digits only, so the default-charset decode matches the encode; stale bytes give null.
        if (gotTimestamp.equals(timestamp)) {
            return requiredCapability;
        }

        return null;
    }

    public static RealmBlueprintRequiredCapabilityTransfer getInstance() {
        return INSTANCE;
    }

}
