/*
 * Holds power, voltage, current and resistance. Each method works out one quantity from two of the
 * stored values using V = IR and P = VI, and ignores the other two. The setters let one instance
 * be reused for each new calculation. All maths is in double, so a zero divisor gives Infinity or
 * NaN instead of an exception, and a negative value under a square root gives NaN.
 */
package com.renvator.vapeassistant;

public class OhmsLaw {

    private double power;
    private double voltage;
    private double current;
    private double resistance;

    public OhmsLaw(double power, double voltage, double current, double resistance){
        this.power = power;
        this.voltage = voltage;
        this.current = current;
        this.resistance = resistance;
    }

    /**
     * I = √(P/R), e.g. 40 W at 0.5 Ω gives √80 ≈ 8.94 A.
     */
    public double currentFromPowerResistance(){
        return Math.sqrt(power / resistance);
    }

    public double currentFromPowerVoltage(){
        return power / voltage;
    }

    public double currentFromVoltageResistance() {
        return voltage / resistance;
    }

    public double powerFromCurrentResistance() {
        // P = I²R, e.g. 8 A through 0.5 Ω gives 32 W.
        return Math.pow(current, 2) * resistance;
    }

    public double powerFromVoltageCurrent(){ return voltage * current;}

    public double powerFromVoltageResistance() { return Math.pow(voltage, 2) / resistance;}

    public double resistanceFromPowerCurrent() {
        return power / Math.pow(current, 2);
    }

    public double resistanceFromVoltageCurrent() {
        return voltage / current;
    }

    public double resistanceFromVoltagePower() {
        return Math.pow(voltage, 2) / power;
    }

    /**
     * Returns I²/P, which equals 1/R; e.g. 8 A at 32 W gives 2, the inverse of 0.5 Ω.
     */
    public double conductanceFromPowerCurrent() {
        return Math.pow(current, 2) / power;
    }

    public double voltageFromCurrentResistance() {
        return current * resistance;
    }

    public double voltageFromPowerCurrent() {
        return power / current;
    }

    public double voltageFromPowerResistance() {
        // V = √(PR), e.g. 40 W at 0.5 Ω gives √20 ≈ 4.47 V.
        return Math.sqrt(power * resistance);
    }

    public void setPower(double power){
        this.power = power;
    }

    public void setVoltage(double voltage){ this.voltage = voltage; }

    public void setCurrent(double current){
        this.current = current;
    }

    public void setResistance(double resistance){
        this.resistance = resistance;
    }
}
