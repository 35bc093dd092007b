/*
 * Runs each task on its own new thread, with no pool and no ordering.
 */
package net.dravivan.sdk;

final class Utils {
	/**
	 * 別スレッドで実行
	 */
	static void connThread(Runnable runnable) {
		new Thread(runnable).start();
	}
}
