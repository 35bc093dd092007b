/*
 * Relative endpoint paths that Http appends to the server base URL; each request names one of
 * them.
 */
package net.dravivan.sdk;

/**
 * サーバのAPIパス
 */
final class Const {
	static final String API_INIT = "init";
	static final String API_PUSH_DEVICE = "push/device";
	static final String API_DATAS_GETS = "datas/get";
	static final String API_DATAS_PUTS = "datas/put";
	static final String API_ITEMS_GETS = "items/get";
	static final String API_ITEMS_PUTS = "items/put";
	static final String API_ITEMS_LOG = "items/log";
	static final String API_RECOVER_GENERATE = "recover/generate";
	static final String API_RECOVER_RESTORE = "recover/restore";
	static final String API_RECOVER_IS_RESTORED = "recover/is_restored";
}
