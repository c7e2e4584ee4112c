/*
 * Passes a tree wrapper object through SWT drag and drop within this application. Dragging keeps
 * the wrapper in the singleton and writes only a fresh timestamp as native bytes. Dropping returns
 * the kept wrapper only when the bytes read back equal that timestamp.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class LightweightTreeWrapperTransfer extends ByteArrayTransfer {

    /**
     * Declared before TYPE_NAME because its initializer calls INSTANCE.hashCode().
     */
    private static final LightweightTreeWrapperTransfer INSTANCE = new LightweightTreeWrapperTransfer();
    public static final String TYPE_PREFIX = "pulse-lightweight-tree-wrapper-transfer-format";
    private static final String TYPE_NAME = TYPE_PREFIX + ":"
            + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
    private static final int TYPEID = registerType(TYPE_NAME);
    private LightweightTreeWrapper wrapper;
    private String timestamp;

    private LightweightTreeWrapperTransfer() {
    }

    protected int[] getTypeIds() {
        return new int[] { TYPEID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        // No unwrapping here: the wrapper itself is what a drop returns, and anything else fails
        // this cast.
        wrapper = (LightweightTreeWrapper) object;
        timestamp = String.valueOf(System.currentTimeMillis());
        super.javaToNative(timestamp.getBytes(), transferData);
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        byte[] rawBytes = (byte[]) super.nativeToJava(transferData);
        if (rawBytes == null) {
            return null;
        }
        String gotTimestamp = new String(rawBytes);
        // Any mismatch, such as bytes left from an earlier drag, yields null.
        if (gotTimestamp.equals(timestamp)) {
            return wrapper;
        }

        return null;
    }

    public static LightweightTreeWrapperTransfer getInstance() {
        return INSTANCE;
    }

}
