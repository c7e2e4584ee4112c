/*
 * Moves a customized blueprint through SWT drag and drop within this application. Dragging keeps
 * the object in the singleton and writes only a fresh timestamp as native bytes. Dropping returns
 * the kept blueprint only if the bytes equal that timestamp.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.model.RealmCustomizedBlueprint;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class RealmCustomizedBlueprintTransfer extends ByteArrayTransfer {

    /**
     * Has to precede TYPE_NAME, whose initializer calls INSTANCE.hashCode().
     */
    private static final RealmCustomizedBlueprintTransfer INSTANCE = new RealmCustomizedBlueprintTransfer();
    public static final String TYPE_PREFIX = "pulse-realm-customized-blueprint-transfer-format";
    private static final String TYPE_NAME = TYPE_PREFIX + ":"
            + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
    private static final int TYPEID = registerType(TYPE_NAME);
    private RealmCustomizedBlueprint blueprint;
    private String timestamp;

    private RealmCustomizedBlueprintTransfer() {
    }

    protected int[] getTypeIds() {
        return new int[] { TYPEID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        // Expects the blueprint itself, with no wrapper unwrapping; other types throw
        // ClassCastException.
        blueprint = (RealmCustomizedBlueprint) object;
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
        // A stale timestamp, such as one from an earlier drag, gives null.
        if (gotTimestamp.equals(timestamp)) {
            return blueprint;
        }

        return null;
    }

    public static RealmCustomizedBlueprintTransfer getInstance() {
        return INSTANCE;
    }

}
