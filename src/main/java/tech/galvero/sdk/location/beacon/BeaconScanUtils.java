/*
 * Null-tolerant helpers that read identifiers from AltBeacon beacons and derive a MAC-style
 * address. A beacon whose first identifier equals the fixed UUID, compared without dashes and
 * ignoring case, counts as an iBeacon and keeps its Bluetooth address. For any other beacon, the
 * last six bytes of the first identifier are formatted as the address, with the Bluetooth address
 * used when that gives nothing.
 */
package tech.galvero.sdk.location.beacon;

import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Identifier;

public final class BeaconScanUtils {
    private static final String MANUFACTURER_BEACON_ID = "0428c59e-25b7-4e9d-b3cd-d126a46e6e9d";

    private BeaconScanUtils() {
    }

    public static String resolveMacAddress(org.altbeacon.beacon.Beacon beacon) {
        if (beacon == null) {
            return null;
        }
        if (isIBeacon(beacon)) {
            return beacon.getBluetoothAddress();
        }

        // A first identifier of six or more bytes wins over the radio address, whatever UUID it
        // holds.
        String macFromId1 = formatMacFromIdentifier(getId1Safely(beacon));
        if (macFromId1 != null && !macFromId1.isEmpty()) {
            return macFromId1;
        }
        return beacon.getBluetoothAddress();
    }

    public static boolean isIBeacon(org.altbeacon.beacon.Beacon beacon) {
        Identifier id1 = getId1Safely(beacon);
        if (id1 == null) {
            return false;
        }

        String normalizedUuid = normalizeUuid(id1.toString());
        String normalizedManufacturerUuid = normalizeUuid(MANUFACTURER_BEACON_ID);

        return normalizedManufacturerUuid.equals(normalizedUuid);
    }

    public static boolean isInfoFrameBeacon(org.altbeacon.beacon.Beacon beacon) {
        // True only for a non-null beacon that is not the fixed-UUID kind and whose first
        // identifier has at least six bytes.
        if (beacon == null || isIBeacon(beacon)) {
            return false;
        }
        return formatMacFromIdentifier(getId1Safely(beacon)) != null;
    }

    public static Identifier getId1Safely(org.altbeacon.beacon.Beacon beacon) {
        return getIdentifierSafely(beacon, 0);
    }

    public static Identifier getId2Safely(org.altbeacon.beacon.Beacon beacon) {
        return getIdentifierSafely(beacon, 1);
    }

    public static Identifier getId3Safely(org.altbeacon.beacon.Beacon beacon) {
        return getIdentifierSafely(beacon, 2);
    }

    public static Identifier getIdentifierSafely(org.altbeacon.beacon.Beacon beacon, int index) {
        if (beacon == null) {
            return null;
        }
        List<Identifier> ids = beacon.getIdentifiers();
        // An index at or past the list size gives null instead of throwing.
        if (ids == null || ids.size() <= index) {
            return null;
        }
        return ids.get(index);
    }

    public static String formatMacFromIdentifier(Identifier identifier) {
        if (identifier == null) {
            return null;
        }
        byte[] bytes = identifier.toByteArray();
        if (bytes == null || bytes.length < 6) {
            return null;
        }
        // Takes the trailing six bytes. Example: an 8-byte identifier gives start 2, so bytes 2 to
        // 7 become six upper-case hex pairs joined by colons.
        int start = bytes.length - 6;
        StringBuilder mac = new StringBuilder();
        for (int i = start; i < start + 6; i++) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            // The 0xFF mask turns a negative byte such as -1 into 255, so it prints as FF rather
            // than a sign-extended value.
            mac.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
        }
        return mac.toString();
    }

    private static String normalizeUuid(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("-", "").toLowerCase(Locale.US);
    }
}
