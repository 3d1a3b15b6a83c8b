/*
 * Estimates distance as e raised to (RSSI minus txPower) divided by -10.2 and returns it, printing
 * that value and the RSSI recomputed from it; main runs one sample.
 */
package tech.galvero.sdk.location.distance;

import org.altbeacon.beacon.distance.DistanceCalculator;

// Model:   y = e^((RSSI - TxPower)/ - 10n)

public class PowerLoglDistanceCalculator implements DistanceCalculator {

    @Override
    public double calculateDistance(int txPower, double RSSI) {
        Double txPowerParam = (double) txPower;

        Double value = - 10.2;
        // With txPower -64 and RSSI -75, as main passes them, (-75 + 64) / -10.2 ≈ 1.078, so the
        // result is about 2.94.
        Double powerValue = Math.pow(Math.E, (RSSI - txPowerParam) / value);
        System.out.println(powerValue);
        System.out.println( value * Math.log(powerValue) + txPowerParam);
        return powerValue;
    }

    public static void main(String[] args) {
        PowerLoglDistanceCalculator l = new PowerLoglDistanceCalculator();
        int rssi = -64;
        double meters = -75.0;
        System.out.println(l.calculateDistance(rssi, meters));
    }
}
