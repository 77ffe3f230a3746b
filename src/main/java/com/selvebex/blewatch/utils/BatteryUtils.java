/*
 * Maps a raw battery ADC reading to a charge percentage using a fixed calibration table. The
 * method walks the table's ascending ADC points to find the two that bracket the reading, then
 * interpolates linearly between them. Readings at or below the lowest point give 0, and readings
 * above the highest give 100.
 */
package com.selvebex.blewatch.utils;

import java.util.ArrayList;

public class BatteryUtils {

	/**
	 * Calibration points must stay sorted by ascending ADC value, because the search returns at
	 * the first upper point that is not below the reading.
	 */
	private static final ArrayList<BatteryAdc> mBatteryAdcs = new ArrayList<BatteryAdc>() {{
        add(new BatteryAdc(44, 0.000));
        add(new BatteryAdc(91, 4.384));
        add(new BatteryAdc(112, 13.043));
        add(new BatteryAdc(127, 21.739));
        add(new BatteryAdc(136, 30.435));
        add(new BatteryAdc(139, 39.130));
        add(new BatteryAdc(143, 47.826));
        add(new BatteryAdc(145, 56.522));
        add(new BatteryAdc(147, 65.217));
        add(new BatteryAdc(149, 73.913));
        add(new BatteryAdc(151, 82.609));
        add(new BatteryAdc(152, 91.304));
        add(new BatteryAdc(153, 100.000));
    }};

	public static double getBatteryPercentageFromAdc(int adc) {
        // A reading equal to the first point (44) falls through to 0 as well.
        if (adc > mBatteryAdcs.get(0).getAdc()) {
            for (int index = 0; index < mBatteryAdcs.size() - 1; index++) {
                int belowAdc = mBatteryAdcs.get(index).getAdc();
                double belowPercentage = mBatteryAdcs.get(index).getPercentage();
                int aboveAdc = mBatteryAdcs.get(index + 1).getAdc();
                double abovePercentage = mBatteryAdcs.get(index + 1).getPercentage();
                if (adc <= aboveAdc) {
                    // For example, adc 100 lies between 91 and 112, so the result is (13.043 -
                    // 4.384) * (100 - 91) / (112 - 91) + 4.384, which is about 8.095.
                    return (abovePercentage - belowPercentage) * (adc - belowAdc) / (aboveAdc - belowAdc) + belowPercentage;
                }
            }
            // Reached only when the reading exceeds the last point, 153.
            return 100.00;
        } else {
            return 0.00;
        }
    }

	private static class BatteryAdc {

        private int mAdcValue;
        private double mPercentage;

        public BatteryAdc(int adcValue, double percatage) {
            mAdcValue = adcValue;
            mPercentage = percatage;
        }

        public int getAdc() {
            return mAdcValue;
        }

        public double getPercentage() {
            return mPercentage;
        }
    };
}
