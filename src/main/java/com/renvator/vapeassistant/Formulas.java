/*
 * Holds the arithmetic behind the calculators: stateless static helpers for ratios, percentages
 * and weighted means, and an instance that splits a mix of the given volume by three target
 * percentages. computeA and computeB walk a map of Double[] entries, adding each entry's
 * millilitres into totalMlA or totalMlB and its PG share into flavourPgA or flavourPgB. Each then
 * subtracts that share from its target amount. remainingA and remainingB read those totals, so
 * they return 0 until the matching compute method has run. Totals accumulate once per instance, so
 * different entries need a new instance.
 */
package com.renvator.vapeassistant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Formulas {
    /**
     * Running totals filled by computeA and computeB; they start at zero and are only ever added
     * to.
     */
    private double flavourPgA = 0, flavourPgB = 0;
    private double resultA = 0, resultB = 0;
    private double totalMlA, totalMlB;
    private double targetStrength;
    private double targetPercentA, targetPercentB, targetPercentC;
    private double volume;
    private int baseStrength;
    /**
     * Guards of computeA and computeB: once one has run, it returns its stored
     * result without recomputing.
     */
    private byte computed = 0;
    private byte computedB = 0;

    public Formulas(double targetPercentA, double targetPercentB, double targetPercentC, int baseStrength,
             double targetStrength, double volume) {
        this.targetPercentA = targetPercentA;
        this.targetPercentB = targetPercentB;
        this.targetPercentC = targetPercentC;
        this.baseStrength = baseStrength;
        this.targetStrength = targetStrength;
        this.volume = volume;
    }

    // Returns the given percent of value
    public static double percentOf(double value, double percent) {
        return value * percent / 100;
    }

    /**
     * Computes dividend / divisor * factor; 9, 3 and 2 give 6.
     */
    public static double ratioVolume(double dividend, double divisor, double factor) {
        return ratio(dividend, divisor) * factor;
    }

    /**
     * Volume-weighted mean of two values, with volume1 and volume2 the volumes. volume1 + volume2
     * of zero gives NaN or infinity.
     */
    public static double weightedMix(double volume1, double value1, double volume2, double value2) {
        return (volume1 * value1 + volume2 * value2) / (volume1 + volume2);
    }

    /**
     * Here the weights are weight1, weight2 and weight3; they are the divisor.
     */
    public static double weightedAverage(double value1, double weight1, double value2, double weight2,
                                         double value3, double weight3) {
        return (value1 * weight1 + value2 * weight2 + value3 * weight3) / (weight1 + weight2 + weight3);
    }

    /**
     * The divisor is the first parameter: (4, 2, 10, 3) gives 3 * (10 * 2 / 4) = 15, in float
     * precision.
     */
    public static float scaleFloat(float divisor, float dividend, float factor, long count) {
        return count * (factor * (dividend / divisor));
    }

    /**
     * The cast truncates toward zero, so factor 0.97 and count 3 give 2.91 and return 2.
     */
    public static long scaleToLong(float factor, long count) {
        return (long) (count * factor);
    }

    public static double ratio(double dividend, double divisor) {
        return dividend / divisor;
    }

    /**
     * Example: drops 6, dropsPerMl 20, volume 3 gives 6 * 100 / 20 / 3 = 10.
     */
    public static double strengthPercent(double volume, double dropsPerMl, double drops) {
        return drops * 100 / dropsPerMl / volume;
    }

    public static double quotient(double dividend, double divisor) {
        return dividend / divisor;
    }

    public static double quotientScaled(double dividend, double divisor, double factor) {
        return quotient(dividend, divisor) * factor;
    }

    public static double sum(double first, double second) {
        return first + second;
    }

    public static double inversePercent(double whole, double dividend, double divisor) {
        // Gives (dividend / divisor) as a percent of whole: 50, 10 and 2 give 5 / 0.5 = 10.
        return fromPercent(whole, dividend / divisor);
    }

    public static double product(double first, double second) {
        return first * second;
    }

    /**
     * The divisor comes first: (20, 3, 100) gives 3 * 100 / 20 = 15.
     */
    public static double productOverRatio(double divisor, double first, double second) {
        return first * second / divisor;
    }

    public static double multiply(double first, double second) {
        return first * second;
    }

    public static double percentVolume(double volume, double amount, double strength) {
        // Simplifies to amount * volume / strength, the volume at that strength that gives amount
        // in the volume.
        return amount * 100 / strength * (volume / 100);
    }

    /**
     * The percent that part is of whole; a zero whole divides by zero.
     */
    public static double fromPercent(double whole, double part) {
        return part / (whole / 100);
    }

    /**
     * Computes first * second * percent / 100; (10, 3, 50) gives 15.
     */
    public static double percentProduct(double first, double second, double percent) {
        return first * second * (percent / 100);
    }

    public static double applyPercent(double value, double percent) {
        // Gives the same result as percentOf up to floating-point rounding, with the division done
        // first.
        return value / 100 * percent;
    }

    public static double applyPercentScaled(double value, double percent, double factor) {
        return applyPercent(value, percent) * factor;
    }

    /**
     * Uses the same formula as productOverRatio with the divisor first: (30, 3, 50) gives 5.
     */
    public static double ratioProduct(double divisor, double first, double second) {
        return first * second / divisor;
    }

    public double remainingA() {
        // Total ml of the A entries minus their PG share; both are 0 until computeA has run.
        return totalMlA - flavourPgA;
    }

    public double scaleByInt(double value, int factor) {
        return factor * value;
    }

    /**
     * Converts each entry to millilitres into a new map. It writes 35.0 into index 4 of any input
     * array where that slot is null. Each array needs at least five slots, since index 4 is always
     * read. Output arrays are {ml, array[2], array[4], array[3]}, so the last two slots trade
     * places relative to the input.
     */
    public HashMap<String, Double[]> buildAmounts(ConcurrentHashMap<String, Double[]> map, boolean isPercent) {
        HashMap<String, Double[]> tempMap = new HashMap<>();

        // In percent mode ml is volume * value / 100.
        for (Map.Entry<String, Double[]> entry : map.entrySet()) {
            double weightRatio;
            Double[] array = map.get(entry.getKey());
            double mlValue = array[0];
            if (array.length >= 3) {
                weightRatio = array[2].doubleValue();
            } else {
                weightRatio = 1.0;
            }
            if (array[4] == null) array[4] = 35.0;
            if (isPercent) {
                // In percent mode, volume 30 and value 5 give 1.5 ml.
                mlValue = volume * (mlValue / 100);

                Double[] updatedArray = new Double[]{mlValue, weightRatio, array[4], array[3]};
                tempMap.put(entry.getKey(), updatedArray);
            } else {
                // Otherwise the value is divided by index 4: 70 with the default 35.0 gives 2.
                mlValue = mlValue / array[4];

                Double[] updatedArray = new Double[]{mlValue, weightRatio, array[4], array[3]};
                tempMap.put(entry.getKey(), updatedArray);
            }
        }
        return tempMap;
    }

    public double remainingB() {
        return totalMlB - flavourPgB;
    }

    /**
     * Reads index 0 as the amount, index 1 as the PG percent, and index 4 as the divisor outside
     * percent mode.
     */
    public double computeA(ConcurrentHashMap<String, Double[]> map, boolean isPercent) {
        if (computed == 0) {
            for (Map.Entry<String, Double[]> entry : map.entrySet()) {
                Double[] tempArray = map.get(entry.getKey());
                double mlValue = tempArray[0];
                double pgPercent = tempArray[1];
                if (tempArray[4] == null) tempArray[4] = 35.0;
                if (isPercent) {
                    mlValue = mlValue / 100 * volume;
                    // mlValue * 100 / 100 adds mlValue itself. Example: volume 30, value 10
                    // percent and PG 80 give 3 ml and 2.4 ml of PG; with targetPercentA 70,
                    // resultA is 21 - 2.4 = 18.6.
                    totalMlA += mlValue * 100 / 100;
                    flavourPgA += pgPercent * mlValue / 100;
                } else {
                    mlValue = mlValue / tempArray[4];
                    totalMlA += mlValue;
                    flavourPgA += pgPercent * mlValue / 100;
                }
            }
            // The A share minus the PG that the entries already hold; the result can be negative.
            resultA = volume * (targetPercentA / 100) - flavourPgA;
            // Set only after the totals are final; because they are added with +=, running the
            // loop a second time would count every entry twice.
            computed = 1;
        }
        return resultA;
    }

    public double volumeC() {
        return volume * (targetPercentC / 100);
    }

    /**
     * Mirrors computeA for the B side, with targetPercentB and its own totals and guard.
     */
    public double computeB(ConcurrentHashMap<String, Double[]> map, boolean isPercent) {
        if (computedB == 0) {
            for (Map.Entry<String, Double[]> entry : map.entrySet()) {
                Double[] tempArray = map.get(entry.getKey());
                double mlValue = tempArray[0];
                double pgPercent = tempArray[1];
                if (tempArray[4] == null) tempArray[4] = 35.0;
                if (isPercent) {
                    mlValue = mlValue / 100 * volume;
                    totalMlB += mlValue * 100 / 100;
                    flavourPgB += pgPercent * mlValue / 100;
                } else {
                    mlValue = mlValue / tempArray[4];
                    totalMlB += mlValue;
                    flavourPgB += pgPercent * mlValue / 100;
                }
            }
            resultB = volume * (targetPercentB / 100) - flavourPgB;
            computedB = 1;
        }
        return resultB;
    }

    public double nicotineBaseVolume() {
        // Simplifies to targetStrength * volume / baseStrength; a baseStrength of 0 gives
        // infinity.
        return targetStrength * 100 / baseStrength * (volume / 100);
    }

    public double targetAmountA() {
        return volume * (targetPercentA / 100);
    }

    public double targetAmountB() {
        return volume * (targetPercentB / 100);
    }
}
