package com.mivovik.handmachine.ble.protocal;

/**
 * 包的数据结构
 */
public class BleRecievePack {

	/**
	 * Filled by explainPack: cmd is byte 1 and data starts at byte 3.
	 */
	public byte cmd ;// 命令
	/** 数据 */
	public byte[] data;
	
}
