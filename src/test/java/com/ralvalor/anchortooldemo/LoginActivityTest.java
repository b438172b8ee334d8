package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void setUp() throws Exception {
		Stage.up();
	}

	@After
	public void tearDown() {
		Stage.down();
	}

	@Test
	public void anchorLogsInAndReachesStartLive() {
		LoginActivity login = Stage.launch(LoginActivity.class);
		Stage.login(login, "anchor", "anchor123");
		Intent next = Stage.started(login);
		assertEquals(StartLiveActivity.class.getName(), next.getComponent().getClassName());
		Stage.await(() -> Stage.chat.received.stream().anyMatch(s -> s.contains("loginreq")));
		assertTrue(login.isFinishing());
	}
}
