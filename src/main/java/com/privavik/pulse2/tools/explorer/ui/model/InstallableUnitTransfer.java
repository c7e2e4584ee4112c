/*
 * Carries an installable unit through SWT drag and drop within this running application. The drag
 * side unwraps the unit, finds its update site, keeps both in the singleton, and writes only a
 * fresh timestamp as native bytes. The drop side gets the stored unit back only if the bytes equal
 * that timestamp. Callers read the site separately through getOwningUpdateSite.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmUpdateSite;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class InstallableUnitTransfer extends ByteArrayTransfer {

    /**
     * Must stay above TYPE_NAME, whose initializer calls INSTANCE.hashCode(). Moved below it,
     * INSTANCE would still be null there.
     */
    private static final InstallableUnitTransfer INSTANCE = new InstallableUnitTransfer();
    public static final String TYPE_PREFIX = "pulse-installable-unit-transfer-format";
    /**
     * Time and hash make the registered format name differ in each run.
     */
    private static final String TYPE_NAME = TYPE_PREFIX + ":"
            + System.currentTimeMillis() + ":" + INSTANCE.hashCode();
    private static final int TYPEID = registerType(TYPE_NAME);
    private IInstallableUnit installableUnit;
    private String timestamp;
    private RealmUpdateSite owningUpdateSite;

    private InstallableUnitTransfer() {
    }

    protected int[] getTypeIds() {
        return new int[] { TYPEID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        installableUnit = getRealObject(object);
        owningUpdateSite = getSite(object);
        // A new timestamp per drag lets a drop tell whether the bytes came from this drag or an
        // earlier one.
        timestamp = String.valueOf(System.currentTimeMillis());
        super.javaToNative(timestamp.getBytes(), transferData);
    }

    private RealmUpdateSite getSite(Object object) {
        if (object instanceof LightweightTreeWrapper) {
            return getUpdateSite((LightweightTreeWrapper) object);
        }

        return null;
    }

    /**
     * Climbs wrapper parents until it reaches a site, or a custom category whose parent is
     * returned; any other parent gives null.
     */
    private RealmUpdateSite getUpdateSite(LightweightTreeWrapper wrapped) {
        Object parent = wrapped.getParent();
        if (parent instanceof RealmUpdateSite) {
            return (RealmUpdateSite) parent;
        }

        if (parent instanceof CustomUpdateSiteCategory) {
            return ((CustomUpdateSiteCategory) parent)
                    .getParent();
        }

        if (parent instanceof LightweightTreeWrapper) {
            return getUpdateSite((LightweightTreeWrapper) parent);
        }

        return null;
    }

    private IInstallableUnit getRealObject(Object input) {
        if (input instanceof LightweightTreeWrapper) {
            input = ((LightweightTreeWrapper) input).getModel();
        }

        // Input that is not an installable unit once unwrapped throws ClassCastException here.
        return (IInstallableUnit) input;
    }

    /**
     * Reflects the last javaToNative call, whether or not a later drop matched.
     */
    public RealmUpdateSite getOwningUpdateSite() {
        return owningUpdateSite;
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        byte[] rawBytes = (byte[]) super.nativeToJava(transferData);
        if (rawBytes == null) {
            return null;
        }
        String gotTimestamp = new String(rawBytes);
        // Bytes are only decimal digits, so decoding matches encoding. Stale or foreign bytes give
        // null.
        if (gotTimestamp.equals(timestamp)) {
            return installableUnit;
        }

        return null;
    }

    public static InstallableUnitTransfer getInstance() {
        return INSTANCE;
    }
}
