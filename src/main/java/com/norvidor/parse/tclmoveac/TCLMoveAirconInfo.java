package com.norvidor.parse.tclmoveac;

import java.io.Serializable;

/**
 * State holder returned by parseMoveAirconInfo and read by setMoveAirconInfo; every int field is 0
 * until set.
 */
public class TCLMoveAirconInfo implements Serializable {
	/**
	 * Keep this value unchanged, or instances serialized earlier can no longer be deserialized.
	 */
	private static final long serialVersionUID = -5087367949044882583L;

	/**
	 * Starts as eight zeroed slots, one per fault code; it is a public field, so readers still
	 * depend on its length being 8.
	 */
	public int[] error = new int[8];//故障码 共8个故障码
	public int apHint;//APOFF功能处于压缩机待机或压缩机除霜状态时停机指示灯
	public int saHint;//节能待机状态时停机指示灯
	public int cleanInspection;//清洁提醒
	public int fullWaterErr;//水盘满水故障指示灯
	public int indoorTempSensorErr;//室内温度传感器故障指示灯
	public int indoorCoilerSensorErr;//室内盘管传感器故障指示灯
	public int defrostAlarm;//防冻警报

	public int power;//开关
	public int mode;//模式
	public int temp;//温度值32°F为基准值，例：当发送值为2时，设置的温度值为58°F
	public int tempUit;//℃/°F转换功能
	public int fahrenheit;//华氏度

	public int wind;//风速
	public int ppHint;//PP功能提醒
	public int humidityInspection;//湿度检查
	public int commodityInspection;//0x1b bit5 商品检查
	public int health;//健康功能指示

	public int digitalShow;//数字显示功能开关
	public int econemy;//节能功能开关
	public int fun3D;//3D功能开关
	public int powerful;//强劲功能开关
	public int buzzing;//蜂鸣器状态
	public int electricalHeating;//电辅热
	public int humanSensetiveSwitch;//人体灵敏度打开与关闭

	public int celsiusHalf;//0.5°摄氏度显示开关(0码率)

	public int normalTimerOn;//是否定时开机
	public int normalTimerOff;//是否定时关机
	public int normalTimerOnHour;//关机小时
	public int normalTimerOnMin;//关机分钟
	public int normalTimerOffHour;//开机小时
	public int normalTimerOffMin;//开机分钟

	public int normalTimerSwitchFlag;//0x31 bit0定时切换 1：切换为显示定时器开关关机时间；0: 切换为显示定时器开关开机时间。
	public int mouldProof;//0x31 bit2防霉功能开关
	public int swingEnable;//是否支持摆风
	public int leftRightPan;//（左右旋转角度）1~6
	public int updownPan;//（上下旋转角度）1~6

	public int indoorTemp;//室内温度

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
	 * Entries 1 to 10 follow one pattern, so keep all ten in step when adding or renaming a field.
	 */
	public int sleepFahrenheit1;//华氏度
	public int sleepCelsiusFahrenheitSwitch1;//0x35 bit0

	public int sleepFahrenheit2;//华氏度
	public int sleepCelsiusFahrenheitSwitch2;//0x35 bit0

	public int sleepFahrenheit3;//华氏度
	public int sleepCelsiusFahrenheitSwitch3;//0x35 bit0

	public int sleepFahrenheit4;//华氏度
	public int sleepCelsiusFahrenheitSwitch4;//0x35 bit0

	public int sleepFahrenheit5;//华氏度
	public int sleepCelsiusFahrenheitSwitch5;//0x35 bit0

	public int sleepFahrenheit6;//华氏度
	public int sleepCelsiusFahrenheitSwitch6;//0x35 bit0

	public int sleepFahrenheit7;//华氏度
	public int sleepCelsiusFahrenheitSwitch7;//0x35 bit0

	public int sleepFahrenheit8;//华氏度
	public int sleepCelsiusFahrenheitSwitch8;//0x35 bit0

	public int sleepFahrenheit9;//华氏度
	public int sleepCelsiusFahrenheitSwitch9;//0x35 bit0

	public int sleepFahrenheit10;//华氏度
	public int sleepCelsiusFahrenheitSwitch10;//0x35 bit0

	public int sleepEnable;//0x35 bit0 -休眠是否支持显示摄氏度华氏度切换， 0：只支持摄氏度，1：支持摄氏度华氏切换
	public int humanSensetivefun;//0x35 bit1 -检测人是否支持人体灵敏（仅部分处于开启态发送该位才为1，最坏处理其直接为0即可）

	public int reset;//0x36表示是否发送了清零

	public int config;// 0x37bit0 表示有无人体感应 1：表示有人体感应 0：表示无人体感应
	/**
	 * Note the polarity in the field note: 0 means auto mode is supported here.
	 */
	public int modeAutoEnable;//0x37 bit1 是否支持自动模式 0:支持 1：不支持
	public int modeHeatEnable;//是否支持制热模式
}
