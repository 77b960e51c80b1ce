package com.renvator.vapeassistant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers are plain arithmetic; the instance methods keep running totals for two liquids, A
 * and B.
 */
public class Formulas {
    private double nicotineSumA = 0, nicotineSumB = 0;
    private double nicotineResultA = 0, nicotineResultB = 0;
    private double totalMlA, totalMlB;
    private double nicotineStrength;
    private double targetPercentA, targetPercentB, targetPercentC;
    private double volume;
    private double totalVolume;
    private int bottleCount;
    /**
     * Guards of computeNicotineA and computeNicotineB: once one has run, it returns its stored
     * result without recomputing.
     */
    private byte computed = 0;
    private byte computedB = 0;

    public Formulas(double targetPercentA, double targetPercentB, double targetPercentC, int bottleCount,
             double nicotineStrength, double volume) {
        this.targetPercentA = targetPercentA;
        this.targetPercentB = targetPercentB;
        this.targetPercentC = targetPercentC;
        this.bottleCount = bottleCount;
        this.nicotineStrength = nicotineStrength;
        this.volume = volume;
    }

    // Returns the given percent of a
    public static double percentOf(double a, double percent) {
        return a * percent / 100;
    }

    public static double ratioVolume(double a, double b, double volume) {
        return ratio(a, b) * volume;
    }

    /**
     * Volume-weighted mean of two values, with a and i the volumes and b and ii the values. a + i
     * of zero gives NaN or infinity.
     */
    public static double weightedMix(double a, double b, double i, double ii) {
        double q1 = a * b;
        double q2 = i * ii;
        return (q1 + q2) / (a + i);
    }

    /**
     * Here the weights are b, ii and uu; they are the divisor.
     */
    public static double weightedAverage(double a, double b, double i, double ii, double u, double uu) {
        double q1 = a * b;
        double q2 = i * ii;
        double q3 = u * uu;
        return (q1 + q2 + q3) / (b + ii + uu);
    }

    public static float scaleFloat(float a, float b, float i, long u) {
        return u * (i * (b / a));
    }

    public static long scaleToLong(float a, long q) {
        return (long) (q * a);
    }

    public static double ratio(double a, double b) {
        return a / b;
    }

    /**
     * Example: u 6, q 20, a 3 gives 6 * 100 / 20 / 3 = 10.
     */
    public static double strengthPercent(double a, double q, double u) {
        return u * 100 / q / a;
    }

    public static double quotient(double a, double ii) {
        return a / ii;
    }

    public static double quotientScaled(double a, double ii, double u) {
        return quotient(a, ii) * u;
    }

    public static double sum(double a, double ii) {
        return a + ii;
    }

    public static double inversePercent(double a, double q, double uu) {
        return fromPercent(a, q / uu);
    }

    public static double product(double a, double ii) {
        return a * ii;
    }

    public static double productOverRatio(double b, double ii, double q) {
        return ii * q / b;
    }

    public static double multiply(double b, double uu) {
        return b * uu;
    }

    public static double percentVolume(double a, double b, double q) {
        // Simplifies to b * a / q, the volume at strength q that gives b in a volume of a.
        return b * 100 / q * (a / 100);
    }

    /**
     * Amount that uu is a percent of; zero a divides by zero.
     */
    public static double fromPercent(double a, double uu) {
        return uu / (a / 100);
    }

    public static double percentProduct(double a, double ii, double q) {
        return a * ii * (q / 100);
    }

    public static double applyPercent(double a, double uu) {
        return a / 100 * uu;
    }

    public static double applyPercentScaled(double a, double uu, double q) {
        return applyPercent(a, uu) * q;
    }

    public static double ratioProduct(double b, double ii, double a) {
        return ii * a / b;
    }

    public double remainingA() {
        return totalMlA - nicotineSumA;
    }

    public double scaleByInt(double a, int q) {
        return q * a;
    }

    /**
     * Each value array needs at least five slots, because index 4 is read and a null there is set
     * to 35.0 in the caller's array. The returned arrays are reordered to {ml, weight, [4], [3]}.
     */
    public HashMap<String, Double[]> buildAmounts(ConcurrentHashMap<String, Double[]> map, boolean isPercent) {
        HashMap<String, Double[]> tempMap = new HashMap<>();

        // totalVolume accumulates across calls and is never reset; in percent mode ml is
        // volume * value / 100.
        for (Map.Entry ignored : map.entrySet()) {
            double weightRatio;
            Double[] array = map.get(ignored.getKey());
            double mlValue = array[0];
            if (array.length >= 3) {
                weightRatio = array[2].doubleValue();
            } else {
                weightRatio = 1.0;
            }
            if (array[4] == null) array[4] = 35.0;
            if (isPercent) {
                totalVolume += mlValue;
                // Example: volume 30 and value 10 gives 3 ml.
                mlValue = volume * (mlValue / 100);

                Double[] updatedArray = new Double[]{mlValue, weightRatio, array[4], array[3]};
                tempMap.put((String) ignored.getKey(), updatedArray);
            } else {
                // Outside percent mode the stored value is divided by slot 4, so 70 over the
                // default 35 gives 2.
                mlValue = mlValue / array[4];

                Double[] updatedArray = new Double[]{mlValue, weightRatio, array[4], array[3]};
                tempMap.put((String) ignored.getKey(), updatedArray);
            }
        }
        return tempMap;
    }

    public double remainingB() {
        return totalMlB - nicotineSumB;
    }

    public double computeNicotineA(ConcurrentHashMap<String, Double[]> map, boolean isPercent) {
        if (computed == 0) {
            for (Map.Entry ignored : map.entrySet()) {
                Double[] tempArray = map.get(ignored.getKey());
                double mlValue = tempArray[0];
                double volumeRatio = tempArray[1];
                if (tempArray[4] == null) tempArray[4] = 35.0;
                if (isPercent) {
                    totalVolume += mlValue;
                    mlValue = mlValue / 100 * volume;
                    totalMlA += mlValue * 100 / 100;
                    nicotineSumA += volumeRatio * mlValue / 100;
                } else {
                    totalVolume += mlValue;
                    mlValue = mlValue / tempArray[4];
                    totalMlA += mlValue;
                    nicotineSumA += volumeRatio * mlValue / 100;
                }
            }
            // Target nicotine minus what the entries already hold; the result can be negative.
            nicotineResultA = volume * (targetPercentA / 100) - nicotineSumA;
            computed = 1;
        }
        return nicotineResultA;
    }

    public double volumeC() {
        return volume * (targetPercentC / 100);
    }

    public double computeNicotineB(ConcurrentHashMap<String, Double[]> map, boolean isPercent) {
        if (computedB == 0) {
            for (Map.Entry ignored : map.entrySet()) {
                Double[] tempArray = map.get(ignored.getKey());
                double mlValue = tempArray[0];
                double volumeRatio = tempArray[1];
                if (tempArray[4] == null) tempArray[4] = 35.0;
                if (isPercent) {
                    totalVolume += mlValue;
                    mlValue = mlValue / 100 * volume;
                    totalMlB += mlValue * 100 / 100;
                    nicotineSumB += volumeRatio * mlValue / 100;
                } else {
                    totalVolume += mlValue;
                    mlValue = mlValue / tempArray[4];
                    totalMlB += mlValue;
                    nicotineSumB += volumeRatio * mlValue / 100;
                }
            }
            nicotineResultB = volume * (targetPercentB / 100) - nicotineSumB;
            computedB = 1;
        }
        return nicotineResultB;
    }

    public double strengthPerBottle() {
        // Simplifies to nicotineStrength * volume / bottleCount; a bottleCount of 0 gives
        // infinity.
        return nicotineStrength * 100 / bottleCount * (volume / 100);
    }

    public double targetAmountA() {
        return volume * (targetPercentA / 100);
    }

    public double targetAmountB() {
        return volume * (targetPercentB / 100);
    }
}
