/*
 * Converts whole Fahrenheit temperatures from 55 to 90 into a two-part send format, an integer
 * part plus a half-step flag, and back again, using hard-coded tables rather than arithmetic. The
 * two methods are inverses over that range: passing a value through fahrenheit2sendFormat and then
 * sendFormat2fahrenheit returns it unchanged.
 */
package com.ralsadex.export.tool;

public class TemperatureTranser {

	/**
	 * 发送前转换华氏度
	 * @param temperature Fahrenheit temperature
	 * @return integer part and half-step flag in send format
	 */
	public static int[] fahrenheit2sendFormat(int temperature){
		// Index 0 holds the integer part and index 1 the half-step flag, which is only ever 0 or 1
		// here.
		int[] temp = new int[2];
		if (temperature == 55) {
			temp[0] = 13;
			temp[1] = 0;
		} else if (temperature == 56) {
			temp[0] = 13;
			temp[1] = 1;
		} else if (temperature == 57) {
			temp[0] = 14;
			temp[1] = 0;
		} else if (temperature == 58) {
			temp[0] = 14;
			temp[1] = 1;
		} else if (temperature == 59) {
			temp[0] = 15;
			temp[1] = 0;
		} else if (temperature == 60) {
			temp[0] = 15;
			temp[1] = 1;
		} else if (temperature == 61) {
			temp[0] = 16;
			temp[1] = 0;
		} else if (temperature == 62) {
			temp[0] = 16;
			temp[1] = 1;
		} else if (temperature == 63) {
			// Most integer parts cover two Fahrenheit values, but 63, 72, 81 and 88 each take one
			// alone with flag 0, so the integer jumps after them: 62 gives [16,1], 63 gives
			// [17,0], 64 gives [18,0].
			temp[0] = 17;
			temp[1] = 0;
		} else if (temperature == 64) {
			temp[0] = 18;
			temp[1] = 0;
		} else if (temperature == 65) {
			temp[0] = 18;
			temp[1] = 1;
		} else if (temperature == 66) {
			temp[0] = 19;
			temp[1] = 0;
		} else if (temperature == 67) {
			temp[0] = 19;
			temp[1] = 1;
		} else if (temperature == 68) {
			temp[0] = 20;
			temp[1] = 0;
		} else if (temperature == 69) {
			temp[0] = 20;
			temp[1] = 1;
		} else if (temperature == 70) {
			temp[0] = 21;
			temp[1] = 0;
		} else if (temperature == 71) {
			temp[0] = 21;
			temp[1] = 1;
		} else if (temperature == 72) {
			temp[0] = 22;
			temp[1] = 0;
		} else if (temperature == 73) {
			temp[0] = 23;
			temp[1] = 0;
		} else if (temperature == 74) {
			temp[0] = 23;
			temp[1] = 1;
		} else if (temperature == 75) {
			temp[0] = 24;
			temp[1] = 0;
		} else if (temperature == 76) {
			temp[0] = 24;
			temp[1] = 1;
		} else if (temperature == 77) {
			temp[0] = 25;
			temp[1] = 0;
		} else if (temperature == 78) {
			temp[0] = 25;
			temp[1] = 1;
		} else if (temperature == 79) {
			temp[0] = 26;
			temp[1] = 0;
		} else if (temperature == 80) {
			temp[0] = 26;
			temp[1] = 1;
		} else if (temperature == 81) {
			temp[0] = 27;
			temp[1] = 0;
		} else if (temperature == 82) {
			temp[0] = 28;
			temp[1] = 0;
		} else if (temperature == 83) {
			temp[0] = 28;
			temp[1] = 1;
		} else if (temperature == 84) {
			temp[0] = 29;
			temp[1] = 0;
		} else if (temperature == 85) {
			temp[0] = 29;
			temp[1] = 1;
		} else if (temperature == 86) {
			temp[0] = 30;
			temp[1] = 0;
		} else if (temperature == 87) {
			temp[0] = 30;
			temp[1] = 1;
		} else if (temperature == 88) {
			temp[0] = 31;
			temp[1] = 0;
		} else if (temperature == 89) {
			temp[0] = 32;
			temp[1] = 0;
		} else if (temperature == 90) {
			temp[0] = 32;
			temp[1] = 1;
		} else {
			// Any temperature outside 55 to 90, such as 54 or 91, falls back to [13,0], which the
			// reverse method reads as 55, so out-of-range input quietly becomes the lowest
			// setting.
			temp[0] = 13;
			temp[1] = 0;
		}
		return temp;
	}
	
	/**
	 * 将发送格式转为华氏度
	 * @param integer integer part in send format
	 * @param point half-step flag in send format
	 * @return Fahrenheit temperature
	 */
	public static int sendFormat2fahrenheit(int integer,int point){
		 // The ternary chain is tested top to bottom and the first match wins, e.g. (23,1) gives
		 // 74. Integer parts 17, 22, 27 and 31 match whatever the flag, so (17,1) also gives 63,
		 // and any pair outside the table, such as (12,0) or (13,2), yields 55.
		 return (integer == 13 && point == 0) ? 55 :
			 (integer == 13 && point == 1) ? 56 :
			 (integer == 14 && point == 0) ? 57 :
			 (integer == 14 && point == 1) ? 58 :
			 (integer == 15 && point == 0) ? 59 :
			 (integer == 15 && point == 1) ? 60 :
			 (integer == 16 && point == 0) ? 61 :
			 (integer == 16 && point == 1) ? 62 :
			 (integer == 17) ? 63 :
			 (integer == 18 && point == 0)  ? 64 :
			 (integer == 18 && point == 1) ? 65 :
			 (integer == 19 && point == 0) ? 66 :
			 (integer == 19 && point == 1) ? 67 :
			 (integer == 20 && point == 0) ? 68 :
			 (integer == 20 && point == 1) ? 69 :
			 (integer == 21 && point == 0) ? 70 :
			 (integer == 21 && point == 1) ? 71 :
			 (integer == 22) ? 72 :
			 (integer == 23 && point == 0) ? 73 :
			 (integer == 23 && point == 1) ? 74 :
			 (integer == 24 && point == 0) ? 75 :
			 (integer == 24 && point == 1) ? 76 :
			 (integer == 25 && point == 0) ? 77 :
			 (integer == 25 && point == 1) ? 78 :
			 (integer == 26 && point == 0) ? 79 :
			 (integer == 26 && point == 1) ? 80 :
			 (integer == 27) ? 81 :
			 (integer == 28 && point == 0) ? 82 :
			 (integer == 28 && point == 1) ? 83 :
		     (integer == 29 && point == 0) ? 84 :
		     (integer == 29 && point == 1) ? 85 :
		     (integer == 30 && point == 0) ? 86 :
		     (integer == 30 && point == 1) ? 87 :
		     (integer == 31) ? 88 :
		     (integer == 32 && point == 0) ? 89:
		     (integer == 32  && point == 1) ? 90 : 55;
	}
}
