/*
 * Wraps native code for the portable air conditioner protocol: it builds command bytes from a
 * TCLMoveAirconInfo, decodes reply bytes into one, and produces the status-query command.
 */
package com.norvidor.parse.tclmoveac;

/**
 * TCL移动空调协议解析
 *
 */
public class BLTclMoveAirconParse {
	
	public static BLTclMoveAirconParse mBLTclMoveAirconParse;

	private BLTclMoveAirconParse() {
	}

	/**
	 * Creates the instance without synchronization when the field is null, then returns the field.
	 */
	public static BLTclMoveAirconParse getInstance() {
		if (null == mBLTclMoveAirconParse){
			mBLTclMoveAirconParse = new BLTclMoveAirconParse();
		}
		return mBLTclMoveAirconParse;
	}
	
    /**
     * 设置设备的状态数据,获得要发送的指令byte[]
     * 
     * @param item 设备的状态信息
     * @return 返回指令byte[]
     */
    public native byte[] setMoveAirconInfo(TCLMoveAirconInfo item);
    
    /**
     * 解析从设备获得的byte[]为设备的状态数据
     * 
     * @param buf 设备获得的byte[]
     * @return 设备的状态
     */
    public native TCLMoveAirconInfo parseMoveAirconInfo(byte[] buf);
	
	/**
     * 获取设备状态指令byte[]
     */
    public native byte[] getMoveAirconInfoBytes();
    
	static {
		System.loadLibrary("BLTclMoveAirconParse");
	}
}
