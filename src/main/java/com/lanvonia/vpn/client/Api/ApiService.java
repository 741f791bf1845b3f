package com.lanvonia.vpn.client.Api;

import model.ApiResult;
import model.TokenList;
import model.VersionInfo;

import xd.c_2;

/**
 * Contract for Retrofit to handle API requests and responses.
 */
public interface ApiService {

	/**
	 * Fetches all server list data from the API.
	 */
	@xd.o_2("api/server/list/all")
	@xd.e_2
	vd.d_2<ed.j0_2> fetchServerList(
			@c_2("username") String username,
			@c_2("pwd") String password,
			@c_2("id") String deviceId,
			@c_2("device_name") String deviceName,
			@c_2("device_token") String fcmToken,
			@c_2("kv") int kv);

	/**
	 * Lists authentication tokens for the account.
	 */
	@xd.o_2("api/list/token")
	@xd.e_2
	vd.d_2<TokenList> listTokens(
			@c_2("username") String username,
			@c_2("pwd") String password);

	/**
	 * Removes an authentication token/device from the account.
	 */
	@xd.o_2("api/remove/token")
	@xd.e_2
	vd.d_2<ApiResult> removeToken(
			@c_2("username") String username,
			@c_2("pwd") String password,
			@c_2("id") String userId,
			@c_2("device_name") String deviceName,
			@c_2("device_token") String deviceToken);

	/**
	 * Gets version information from the API.
	 */
	@xd.f_2("api/version")
	vd.d_2<VersionInfo> getVersion(@xd.t_2("type") String type, @xd.t_2("version_number") String versionNumber);

	@xd.o_2("api/server/list/all")
	@xd.e_2
	vd.d_2<ApiResult> fetchServerListAck(
			@c_2("username") String username,
			@c_2("pwd") String password,
			@c_2("id") String deviceId,
			@c_2("device_name") String deviceName,
			@c_2("device_token") String fcmToken,
			@c_2("kv") int kv);
}
