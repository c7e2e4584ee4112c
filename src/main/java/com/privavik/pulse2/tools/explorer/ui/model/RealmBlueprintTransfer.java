/*
 * Moves a realm blueprint through SWT drag and drop within this application. Dragging unwraps a
 * tree wrapper to its model, keeps that blueprint in the singleton, and writes only a fresh
 * timestamp as native bytes. Dropping hands the blueprint back only when the bytes equal that
 * timestamp.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprint;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class RealmBlueprintTransfer extends ByteArrayTransfer {

    /**
     * Stays above TYPE_NAME, which calls INSTANCE.hashCode() during static initialization.
     */
    private static final RealmBlueprintTransfer INSTANCE = new RealmBlueprintTransfer();
    public static final String TYPE_PREFIX = "pulse-realm-blueprint-transfer-format";
    private static final String TYPE_NAME = TYPE_PREFIX + ":"
            + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
    private static final int TYPEID = registerType(TYPE_NAME);
    private RealmBlueprint blueprint;
    private String timestamp;

    private RealmBlueprintTransfer() {
    }

    protected int[] getTypeIds() {
        return new int[] { TYPEID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        // Replaces the blueprint of any earlier drag, so a drop returns only the latest.
        blueprint = getRealObject(object);
        timestamp = String.valueOf(System.currentTimeMillis());
        super.javaToNative(timestamp.getBytes(), transferData);
    }

    private RealmBlueprint getRealObject(Object input) {
        if (input instanceof LightweightTreeWrapper) {
            input = ((LightweightTreeWrapper) input).getModel();
        }

        // Anything other than a blueprint once unwrapped throws ClassCastException.
        return (RealmBlueprint) input;
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        byte[] rawBytes = (byte[]) super.nativeToJava(transferData);
        if (rawBytes == null) {
            return null;
        }
        String gotTimestamp = new String(rawBytes);
        // Bytes from an earlier drag or another source do not match and give null.
        if (gotTimestamp.equals(timestamp)) {
            return blueprint;
        }

        return null;
    }

    public static RealmBlueprintTransfer getInstance() {
        return INSTANCE;
    }

}
