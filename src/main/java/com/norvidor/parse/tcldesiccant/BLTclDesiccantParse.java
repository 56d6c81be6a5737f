/*
 * Wraps native code for the dryer protocol: it builds command bytes from a TCLDesiccantInfo,
 * decodes reply bytes into one, and produces the status-query command.
 */
package com.norvidor.parse.tcldesiccant;

/**
 * TCL干燥机协议解析
 *
 */
public class BLTclDesiccantParse {
	
	public static BLTclDesiccantParse mBLTclDesiccantParse;
	
	private BLTclDesiccantParse() {
	}
	
	/**
	 * Synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized BLTclDesiccantParse getInstance() {
		
		if (mBLTclDesiccantParse == null) {
			mBLTclDesiccantParse = new BLTclDesiccantParse();
		}
		return mBLTclDesiccantParse;
	}
	
    /**
     * 设置设备的状态数据,获得要发送的指令byte[]
     * 
     * @param item 设备的状态信息
     * @return 返回指令byte[]
     */
    public native byte[] setDesiccantInfo(TCLDesiccantInfo item);
    
    /**
     * 解析从设备获得的byte[]为设备的状态数据
     * 
     * @param buf 设备获得的byte[]
     * @return 设备的状态
     */
    public native TCLDesiccantInfo parseDesiccantInfo(byte[] buf);
	
	/**
     * 获取设备状态指令byte[]
     */
    public native byte[] getDesiccantInfoBytes();

	static {
		// Runs when the class initializes; a missing library fails with UnsatisfiedLinkError.
		System.loadLibrary("BLTclDesiccantParse");
	}
}
