package com.norvidor.parse.tcldesiccant;

import java.io.Serializable;

/**
 * State holder returned by parseDesiccantInfo and read by setDesiccantInfo; every field is 0 until
 * set.
 */
public class TCLDesiccantInfo implements Serializable {
	private static final long serialVersionUID = 4162255246500413638L;

	public int errWaterBox;//故障代码  水箱
	public int errExhaustSensor;// 出气管温传感器回路故障
	public int errInnerTubeSensor;//内管温传感器电路故障
	public int errHumiditySensor;// 湿度传感器电路故障
	public int errFullOfWaterSensor;//水箱旋钮故障
	public int errFluorideSensor;//冷媒泄漏回路故障
	public int errWaterPumpSensor;//水泵电路故障

	public int power;//开关
	public int humidity;//设置湿度
	public int wind;//风速
	public int mode;//模式，1：经济模式，2：高湿模式
	public int buzzing;//蜂鸣器状态

	public int normalTimerOn;//单次定时--是否定时开机
	public int normalTimerOff;//单次定时--是否定时关机

	public int ambientHumidity;//环境湿度
	public int waterpump;//是否有水泵，1：无，3. 有
}
