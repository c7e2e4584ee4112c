/*
 * Moves realm software through SWT drag and drop within this application. Dragging unwraps a tree
 * wrapper to its model and keeps that software in the singleton. Only a fresh timestamp is written
 * as native bytes. Dropping returns the kept software only when the bytes equal that timestamp, so
 * data from any earlier drag yields null.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmSoftware;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class RealmSoftwareTransfer extends ByteArrayTransfer {

    /**
     * Declared before TYPE_NAME because TYPE_NAME's initializer reads INSTANCE.hashCode().
     */
    private static final RealmSoftwareTransfer INSTANCE = new RealmSoftwareTransfer();
    public static final String TYPE_PREFIX = "pulse-realm-software-transfer-format";
    private static final String TYPE_NAME = TYPE_PREFIX + ":"
            + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
    private static final int TYPEID = registerType(TYPE_NAME);
    private RealmSoftware software;
    private String timestamp;

    private RealmSoftwareTransfer() {
    }

    protected int[] getTypeIds() {
        return new int[] { TYPEID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        // Each drag replaces the stored software, so a drop returns only the latest.
        software = getRealObject(object);
        timestamp = String.valueOf(System.currentTimeMillis());
        super.javaToNative(timestamp.getBytes(), transferData);
    }

    private RealmSoftware getRealObject(Object input) {
        if (input instanceof LightweightTreeWrapper) {
            input = ((LightweightTreeWrapper) input).getModel();
        }

        // Input that is not software once unwrapped throws ClassCastException.
        return (RealmSoftware) input;
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        byte[] rawBytes = (byte[]) super.nativeToJava(transferData);
        if (rawBytes == null) {
            return null;
        }
        String gotTimestamp = new String(rawBytes);
        // The bytes are decimal digits, so decoding with the default charset reproduces them.
        if (gotTimestamp.equals(timestamp)) {
            return software;
        }

        return null;
    }

    public static RealmSoftwareTransfer getInstance() {
        return INSTANCE;
    }

}
