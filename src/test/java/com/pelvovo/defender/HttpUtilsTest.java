package com.pelvovo.defender;

import static org.junit.Assert.assertNull;

import com.pelvovo.defender.net.HttpUtils;

import java.util.HashMap;

import org.junit.Test;

public class HttpUtilsTest extends AppTestBase {

	/** The screens treat a null answer as a failed request, so an unreachable backend must give null. */
	@Test
	public void unreachableServerGivesNull() {
		server.stop(0);
		HashMap<String, String> params = new HashMap<>();
		params.put("name", "x");
		assertNull(HttpUtils.doPost("https://service.example/api/v1/sysusers/login", params));
		assertNull(HttpUtils.doGet("https://service.example/api/v1/homes/info?", params));
		assertNull(HttpUtils.doHttpsGet("https://service.example/api/v1/homes/1/users", null, app));
	}
}
