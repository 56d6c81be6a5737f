/*
 * Holds no fields of its own; it is only a serializable type.
 */
package com.norvidor.sdk.timerparse;

import java.io.Serializable;

/**
 * A timer or delay task of TimerParse; the app uses period tasks only.
 */
public class TimerInfo implements Serializable {
	private static final long serialVersionUID = -3036373938165745203L;
}
