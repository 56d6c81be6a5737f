package com.norvidor.parse.tclsplitac;

import java.io.Serializable;

/**
 * State holder returned by parseSplitAirconInfo and read by setSplitAirconInfo; every field is 0
 * until set.
 */
public class TCLSplitAirconInfo implements Serializable {
	/**
	 * Same value as TCLDesiccantInfo uses. The class names still differ, so neither class
	 * deserializes as the other. Keep the value fixed so data serialized earlier stays readable.
	 */
	private static final long serialVersionUID = 4162255246500413638L;

	public int apHint;//APOFF功能处于压缩机待机或压缩机除霜状态时停机指示灯
	public int saHint;//节能待机状态时停机指示灯
	public int cleanInspection;//清洁提醒
	public int config;//0bit 除菌或自清洁指示灯 

	public int power;//开关
	public int mode;//开关模式
	public int temp;//温度(32F基准，0码率)
	public int tempUit;//℃/°F转换功能
	public int fahrenheit;//华氏度
	
	public int wind;//风速
	public int indoorTemp;// 室内温度
	public int leftRightPan;//左右风板
	public int updownPan;//上下风板
	
	public int ppHint;//提醒提醒
	public int humidityInspection;//0条件下 湿度检查开关
	public int commodityInspection;//0x1b bit5 商品检查
	public int health;//健康功能指示
	
	public int digitalShow;//数字显示功能开关
	public int econemy;//节能功能开关
	public int fun3D;//3D功能开关
	public int powerful;//强劲功能开关
	public int buzzing;//蜂鸣器状态
	public int electricalHeating;//0x1b bit4 电辅热
	public int humanSensetiveSwitch;//0x1b bit0 人体灵敏度打开与关闭
	public int humanSensetivefun;//0x1b bit1 人体灵敏功能
	
	public int celsiusHalf;//0.5°摄氏度显示开关(0码率)
	
	public int normalTimerOn;//是否定时开机
	public int normalTimerOff;//是否定时关机
	public int normalTimerOnHour;//关机小时
	public int normalTimerOnMin;//关机分钟
	public int normalTimerOffHour;//开机小时
	public int normalTimerOffMin;//开机分钟
	
	public int normalTimerSwitchFlag;//0x31 bit0定时切换 1：切换为显示定时器开关关机时间；0: 切换为显示定时器开关开机时间。
	public int mouldProof;//0x31 bit2防霉功能开关
	
	public int sleepMode;//休眠功能模式开关
	
	/**
	 * Ten numbered sleep entries; each sleepTempN pairs with sleepFahrenheitN and
	 * sleepCelsiusFahrenheitSwitchN below, using the same number N.
	 */
	public int sleepTemp1;// 睡眠模式下温度回差
	public int sleepTemp2;// 睡眠模式下温度回差
	public int sleepTemp3;// 睡眠模式下温度回差
	public int sleepTemp4;// 睡眠模式下温度回差
	public int sleepTemp5;// 睡眠模式下温度回差
	public int sleepTemp6;// 睡眠模式下温度回差
	public int sleepTemp7;// 睡眠模式下温度回差
	public int sleepTemp8;// 睡眠模式下温度回差
	public int sleepTemp9;// 睡眠模式下温度回差
	public int sleepTemp10;// 睡眠模式下温度回差
	
	/**
	 * Entries 1 to 10 follow one pattern, so keep all ten in step when changing a field.
	 */
	public int sleepFahrenheit1;//华氏度
	public int sleepCelsiusFahrenheitSwitch1;
	
	public int sleepFahrenheit2;//华氏度
	public int sleepCelsiusFahrenheitSwitch2;
	
	public int sleepFahrenheit3;//华氏度
	public int sleepCelsiusFahrenheitSwitch3;
	
	public int sleepFahrenheit4;//华氏度
	public int sleepCelsiusFahrenheitSwitch4;
	
	public int sleepFahrenheit5;//华氏度
	public int sleepCelsiusFahrenheitSwitch5;
	
	public int sleepFahrenheit6;//华氏度
	public int sleepCelsiusFahrenheitSwitch6;
	
	public int sleepFahrenheit7;//华氏度
	public int sleepCelsiusFahrenheitSwitch7;
	
	public int sleepFahrenheit8;//华氏度
	public int sleepCelsiusFahrenheitSwitch8;
	
	public int sleepFahrenheit9;//华氏度
	public int sleepCelsiusFahrenheitSwitch9;
	
	public int sleepFahrenheit10;//华氏度
	public int sleepCelsiusFahrenheitSwitch10;

	public int reset;//是否发送了清零
}
