/*
 * Maps AlarmLogEntity's alarm type codes to Chinese display names, and returns "未知报警" for any code
 * not listed.
 */
package com.pelvovo.defender.common;

import com.pelvovo.defender.entity.AlarmLogEntity;

/**
 * 报警类型名称
 */
public class AlarmType {

	public static String getAlarmType(int type) {
		// The case labels compile only because AlarmLogEntity's codes are compile-time constants,
		// and two equal codes would fail to compile.
		switch (type) {
		case AlarmLogEntity.DEVICETROUBLE:
			return "设备故障";
		case AlarmLogEntity.POWERLOW:
			return "电量低";
		case AlarmLogEntity.VIOUNLOCK:
			return "暴力开锁";
		case AlarmLogEntity.TIMEOUT:
			return "定时上锁超时";
		case AlarmLogEntity.BADLOAK:
			return "门未锁好";
		case AlarmLogEntity.PWDERROR:
			return "密码错误";
		case AlarmLogEntity.OFFLINE:
			return "设备离线";
		case AlarmLogEntity.IRINTRUSION:
			return "红外入侵";
		case AlarmLogEntity.FIRE:
			return "火警";
		case AlarmLogEntity.GASLEAK:
			return "燃气泄漏";
		case AlarmLogEntity.WATERRUN:
			return "漏水";
		default:
			return "未知报警";
		}
	}
}
