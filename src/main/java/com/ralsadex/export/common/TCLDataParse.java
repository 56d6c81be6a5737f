/*
 * Builds separate copies of three device state objects (split air conditioner, portable air
 * conditioner and desiccant) by assigning public fields one by one. Each static method makes a
 * fresh instance with the no-argument constructor, copies its listed fields from the argument and
 * returns the new object without changing the argument. The class keeps no state, so calls are
 * independent and the order of the assignments inside a method does not matter. The portable clone
 * copies the same fields as the split clone plus four enable flags.
 */
package com.ralsadex.export.common;

import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;

/**
 * Holds only static copy methods. A field added to one of the device classes is copied only once
 * it is also added to the matching clone; until then a copy keeps the constructor's value for it.
 */
public class TCLDataParse {

/**
 * Private, so the class cannot be instantiated from outside and is used only through its static
 * methods.
 */
private TCLDataParse() {

}

/**
 * Returns a new split state whose listed fields equal those of oldInfo. A null oldInfo throws
 * NullPointerException at the first read, before anything is returned. Any field not listed here
 * keeps the value the no-argument constructor gives it rather than the source's. Assignment copies
 * only the field value, so a field that holds an object reference would leave both instances
 * pointing to the same object.
 */
public static TCLSplitAirconInfo cloneTCLSplitAirconInfo(TCLSplitAirconInfo oldInfo) {
    TCLSplitAirconInfo newInfo = new TCLSplitAirconInfo();
    newInfo.econemy = oldInfo.econemy;
    newInfo.digitalShow = oldInfo.digitalShow;
    newInfo.buzzing = oldInfo.buzzing;
    newInfo.normalTimerOn = oldInfo.normalTimerOn;
    newInfo.normalTimerOff = oldInfo.normalTimerOff;
    newInfo.power = oldInfo.power;
    newInfo.powerful = oldInfo.powerful;
    newInfo.mouldProof = oldInfo.mouldProof;
    newInfo.health = oldInfo.health;
    newInfo.mode = oldInfo.mode;
    newInfo.temp = oldInfo.temp;
    newInfo.updownPan = oldInfo.updownPan;
    newInfo.wind = oldInfo.wind;
    newInfo.electricalHeating = oldInfo.electricalHeating;
    newInfo.normalTimerSwitchFlag = oldInfo.normalTimerSwitchFlag;
    newInfo.leftRightPan = oldInfo.leftRightPan;
    newInfo.fahrenheit = oldInfo.fahrenheit;
    newInfo.celsiusHalf = oldInfo.celsiusHalf;
    newInfo.fun3D = oldInfo.fun3D;
    newInfo.tempUit = oldInfo.tempUit;
    newInfo.cleanInspection = oldInfo.cleanInspection;
    newInfo.humidityInspection = oldInfo.humidityInspection;
    newInfo.humanSensetiveSwitch = oldInfo.humanSensetiveSwitch;
    newInfo.humanSensetivefun = oldInfo.humanSensetivefun;
    newInfo.reset = oldInfo.reset;
    newInfo.commodityInspection = oldInfo.commodityInspection;
    newInfo.config = oldInfo.config;
    newInfo.ppHint = oldInfo.ppHint;
    newInfo.saHint = oldInfo.saHint;
    newInfo.apHint = oldInfo.apHint;
    // Hours and minutes are copied as separate fields with no conversion or range check, so
    // out-of-range values pass through unchanged.
    newInfo.normalTimerOffHour = oldInfo.normalTimerOffHour;
    newInfo.normalTimerOffMin = oldInfo.normalTimerOffMin;
    newInfo.normalTimerOnHour = oldInfo.normalTimerOnHour;
    newInfo.normalTimerOnMin = oldInfo.normalTimerOnMin;
    newInfo.sleepMode = oldInfo.sleepMode;
    newInfo.indoorTemp = oldInfo.indoorTemp;
    // Ten numbered sleep slots follow, each copied as a switch, a Fahrenheit value and a
    // temperature; all three fields of every slot from 1 to 10 are carried, giving 30 assignments.
    newInfo.sleepCelsiusFahrenheitSwitch1 = oldInfo.sleepCelsiusFahrenheitSwitch1;
    newInfo.sleepFahrenheit1 = oldInfo.sleepFahrenheit1;
    newInfo.sleepTemp1 = oldInfo.sleepTemp1;
    newInfo.sleepCelsiusFahrenheitSwitch2 = oldInfo.sleepCelsiusFahrenheitSwitch2;
    newInfo.sleepFahrenheit2 = oldInfo.sleepFahrenheit2;
    newInfo.sleepTemp2 = oldInfo.sleepTemp2;
    newInfo.sleepCelsiusFahrenheitSwitch3 = oldInfo.sleepCelsiusFahrenheitSwitch3;
    newInfo.sleepFahrenheit3 = oldInfo.sleepFahrenheit3;
    newInfo.sleepTemp3 = oldInfo.sleepTemp3;
    newInfo.sleepCelsiusFahrenheitSwitch4 = oldInfo.sleepCelsiusFahrenheitSwitch4;
    newInfo.sleepFahrenheit4 = oldInfo.sleepFahrenheit4;
    newInfo.sleepTemp4 = oldInfo.sleepTemp4;
    newInfo.sleepCelsiusFahrenheitSwitch5 = oldInfo.sleepCelsiusFahrenheitSwitch5;
    newInfo.sleepFahrenheit5 = oldInfo.sleepFahrenheit5;
    newInfo.sleepTemp5 = oldInfo.sleepTemp5;
    newInfo.sleepCelsiusFahrenheitSwitch6 = oldInfo.sleepCelsiusFahrenheitSwitch6;
    newInfo.sleepFahrenheit6 = oldInfo.sleepFahrenheit6;
    newInfo.sleepTemp6 = oldInfo.sleepTemp6;
    newInfo.sleepCelsiusFahrenheitSwitch7 = oldInfo.sleepCelsiusFahrenheitSwitch7;
    newInfo.sleepFahrenheit7 = oldInfo.sleepFahrenheit7;
    newInfo.sleepTemp7 = oldInfo.sleepTemp7;
    newInfo.sleepCelsiusFahrenheitSwitch8 = oldInfo.sleepCelsiusFahrenheitSwitch8;
    newInfo.sleepFahrenheit8 = oldInfo.sleepFahrenheit8;
    newInfo.sleepTemp8 = oldInfo.sleepTemp8;
    newInfo.sleepCelsiusFahrenheitSwitch9 = oldInfo.sleepCelsiusFahrenheitSwitch9;
    newInfo.sleepFahrenheit9 = oldInfo.sleepFahrenheit9;
    newInfo.sleepTemp9 = oldInfo.sleepTemp9;
    newInfo.sleepCelsiusFahrenheitSwitch10 = oldInfo.sleepCelsiusFahrenheitSwitch10;
    newInfo.sleepFahrenheit10 = oldInfo.sleepFahrenheit10;
    newInfo.sleepTemp10 = oldInfo.sleepTemp10;
    return newInfo;
}

/**
 * Copies the six desiccant fields and the room humidity into a new instance. The same rules apply
 * as for the split clone: fields left out keep their new-instance values, and a null argument
 * throws.
 */
public static TCLDesiccantInfo cloneTCLDesiccantInfo(TCLDesiccantInfo oldInfo) {
    TCLDesiccantInfo newInfo = new TCLDesiccantInfo();
    newInfo.buzzing = oldInfo.buzzing;
    newInfo.humidity = oldInfo.humidity;
    newInfo.mode = oldInfo.mode;
    newInfo.power = oldInfo.power;
    newInfo.waterpump = oldInfo.waterpump;
    newInfo.wind = oldInfo.wind;
    // ambientHumidity is copied as its own value next to humidity; neither is derived from the
    // other here.
    newInfo.ambientHumidity = oldInfo.ambientHumidity;
    return newInfo;
}

/**
 * Returns a new portable state built the same way as the split clone, with the same null and
 * unlisted-field behaviour; the two field lists match one for one through the last sleep slot.
 */
public static TCLMoveAirconInfo cloneTCLMoveAirconInfo(TCLMoveAirconInfo oldInfo) {
    TCLMoveAirconInfo newInfo = new TCLMoveAirconInfo();
    newInfo.econemy = oldInfo.econemy;
    newInfo.digitalShow = oldInfo.digitalShow;
    newInfo.buzzing = oldInfo.buzzing;
    newInfo.normalTimerOn = oldInfo.normalTimerOn;
    newInfo.normalTimerOff = oldInfo.normalTimerOff;
    newInfo.power = oldInfo.power;
    newInfo.powerful = oldInfo.powerful;
    newInfo.mouldProof = oldInfo.mouldProof;
    newInfo.health = oldInfo.health;
    newInfo.mode = oldInfo.mode;
    newInfo.temp = oldInfo.temp;
    newInfo.updownPan = oldInfo.updownPan;
    newInfo.wind = oldInfo.wind;
    newInfo.electricalHeating = oldInfo.electricalHeating;
    newInfo.normalTimerSwitchFlag = oldInfo.normalTimerSwitchFlag;
    newInfo.leftRightPan = oldInfo.leftRightPan;
    newInfo.fahrenheit = oldInfo.fahrenheit;
    newInfo.celsiusHalf = oldInfo.celsiusHalf;
    newInfo.fun3D = oldInfo.fun3D;
    newInfo.tempUit = oldInfo.tempUit;
    newInfo.cleanInspection = oldInfo.cleanInspection;
    newInfo.humidityInspection = oldInfo.humidityInspection;
    newInfo.humanSensetiveSwitch = oldInfo.humanSensetiveSwitch;
    newInfo.humanSensetivefun = oldInfo.humanSensetivefun;
    newInfo.reset = oldInfo.reset;
    newInfo.commodityInspection = oldInfo.commodityInspection;
    newInfo.config = oldInfo.config;
    newInfo.ppHint = oldInfo.ppHint;
    newInfo.saHint = oldInfo.saHint;
    newInfo.apHint = oldInfo.apHint;
    newInfo.normalTimerOffHour = oldInfo.normalTimerOffHour;
    newInfo.normalTimerOffMin = oldInfo.normalTimerOffMin;
    newInfo.normalTimerOnHour = oldInfo.normalTimerOnHour;
    newInfo.normalTimerOnMin = oldInfo.normalTimerOnMin;
    newInfo.sleepMode = oldInfo.sleepMode;
    newInfo.indoorTemp = oldInfo.indoorTemp;
    newInfo.sleepCelsiusFahrenheitSwitch1 = oldInfo.sleepCelsiusFahrenheitSwitch1;
    newInfo.sleepFahrenheit1 = oldInfo.sleepFahrenheit1;
    newInfo.sleepTemp1 = oldInfo.sleepTemp1;
    newInfo.sleepCelsiusFahrenheitSwitch2 = oldInfo.sleepCelsiusFahrenheitSwitch2;
    newInfo.sleepFahrenheit2 = oldInfo.sleepFahrenheit2;
    newInfo.sleepTemp2 = oldInfo.sleepTemp2;
    newInfo.sleepCelsiusFahrenheitSwitch3 = oldInfo.sleepCelsiusFahrenheitSwitch3;
    newInfo.sleepFahrenheit3 = oldInfo.sleepFahrenheit3;
    newInfo.sleepTemp3 = oldInfo.sleepTemp3;
    newInfo.sleepCelsiusFahrenheitSwitch4 = oldInfo.sleepCelsiusFahrenheitSwitch4;
    newInfo.sleepFahrenheit4 = oldInfo.sleepFahrenheit4;
    newInfo.sleepTemp4 = oldInfo.sleepTemp4;
    newInfo.sleepCelsiusFahrenheitSwitch5 = oldInfo.sleepCelsiusFahrenheitSwitch5;
    newInfo.sleepFahrenheit5 = oldInfo.sleepFahrenheit5;
    newInfo.sleepTemp5 = oldInfo.sleepTemp5;
    newInfo.sleepCelsiusFahrenheitSwitch6 = oldInfo.sleepCelsiusFahrenheitSwitch6;
    newInfo.sleepFahrenheit6 = oldInfo.sleepFahrenheit6;
    newInfo.sleepTemp6 = oldInfo.sleepTemp6;
    newInfo.sleepCelsiusFahrenheitSwitch7 = oldInfo.sleepCelsiusFahrenheitSwitch7;
    newInfo.sleepFahrenheit7 = oldInfo.sleepFahrenheit7;
    newInfo.sleepTemp7 = oldInfo.sleepTemp7;
    newInfo.sleepCelsiusFahrenheitSwitch8 = oldInfo.sleepCelsiusFahrenheitSwitch8;
    newInfo.sleepFahrenheit8 = oldInfo.sleepFahrenheit8;
    newInfo.sleepTemp8 = oldInfo.sleepTemp8;
    newInfo.sleepCelsiusFahrenheitSwitch9 = oldInfo.sleepCelsiusFahrenheitSwitch9;
    newInfo.sleepFahrenheit9 = oldInfo.sleepFahrenheit9;
    newInfo.sleepTemp9 = oldInfo.sleepTemp9;
    newInfo.sleepCelsiusFahrenheitSwitch10 = oldInfo.sleepCelsiusFahrenheitSwitch10;
    newInfo.sleepFahrenheit10 = oldInfo.sleepFahrenheit10;
    newInfo.sleepTemp10 = oldInfo.sleepTemp10;
    // The split clone copies no such flags, so these four are the only difference between the two
    // lists.
    newInfo.modeAutoEnable = oldInfo.modeAutoEnable;
    newInfo.modeHeatEnable = oldInfo.modeHeatEnable;
    newInfo.sleepEnable = oldInfo.sleepEnable;
    newInfo.swingEnable = oldInfo.swingEnable;
    return newInfo;
}
}
