// Stand-in for the crash-report SDK's callback interface (com.testin.agent), as called by
// com/testin/agent/a/d.java.
package com.testin.agent;

public interface TestinUncaughtExceptionHandler {
	void testinUncaughtException();
}
