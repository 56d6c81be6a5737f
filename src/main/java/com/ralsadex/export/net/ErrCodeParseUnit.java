/*
 * Turns a network library error code into a localized message, using string resources from the
 * given Context.
 */
package com.ralsadex.export.net;

import android.content.Context;

import com.ralsadex.export.R;

public class ErrCodeParseUnit {
	
	/**
	 * Each listed ResultCode maps to one string. Every other value, including SUCCESS,
	 * DEVICE_FULL, STRUCT_FAIL and getResultCode's -999, gets err_default. For example, TIME_OUT
	 * (-100) yields err_on_network.
	 */
	public static String parser(Context context,int errCode) {
		String result = null;
		switch (errCode) {
		case ResultCode.AUTH_FAIL:
			result = context.getString(R.string.err_auth_fail);
			break;
		case  ResultCode.NOT_ACCESS:
			result = context.getString(R.string.err_not_access);
			break;
		case  ResultCode.NOT_AUTH:
			result = context.getString(R.string.err_not_auth);
			break;
		case  ResultCode.NOT_SUPPORT:
			result = context.getString(R.string.err_not_support);
			break;
		case  ResultCode.DEVICE_RESET:
			result = context.getString(R.string.device_reset);
			break;
		case  ResultCode.TIME_OUT:
			result = context.getString(R.string.err_on_network);
			break;
		case  ResultCode.NOT_EXIST:
			result = context.getString(R.string.err_not_exist);
			break;
		case  ResultCode.NO_MEMORY:
			result = context.getString(R.string.err_no_memory);
			break;
		case  ResultCode.NOT_INIT:
			result = context.getString(R.string.err_not_init);
			break;
        case  ResultCode.NETWORK_PAUSE:
            result = context.getString(R.string.err_not_network_pause);
            break;
		default:
			result = context.getString(R.string.err_default);
			break;
		}
		return result;
	}

}
