package tech.galvero.sdk.location.distance;

import org.altbeacon.beacon.distance.DistanceCalculator;

// Model:   y = 10^((TxPower - RSSI)/10n)
// Where:   TxPower = Signal strength at source.
//          RSSI = Received Signal Strength.
//          n = Path loss exponent 
public class LogNormalShadowingModelDistanceCalculator implements DistanceCalculator {
    
    @Override
    public double calculateDistance(int txPower, double rssi) {
        // A reading of 0 returns -1 instead of a distance.
        if (rssi == 0) {
            return -1.0;
        }
        if (rssi == txPower){
            return 1.0;
        }
        
        Double shadowDeviation = 0d;
        Double pathLoss = 2.4;
        
        // Distance is 10^((txPower - rssi) / 24), with n = 2.4 and no shadowing term. For example,
        // txPower -59 and rssi -80 give 10^0.875 ≈ 7.5.
        return Math.pow(10,(txPower + shadowDeviation - rssi) / ((pathLoss)*10));
    }
}
