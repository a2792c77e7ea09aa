/*
 * Checks the order of calls in one announce: listeners in registration order, with their @Inputs
 * values, then after-advice, then doLast runnables. It also checks that cancel stops the rest,
 * that an unregistered topic gives null, and that a checked exception comes out unwrapped.
 */
package com.ixleria.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ixleria.dynamic.annotations.AfterAdvice;
import com.ixleria.dynamic.annotations.Inputs;
import com.ixleria.dynamic.annotations.Listener;

import java.io.IOException;

import org.junit.Test;

public class BusTest {

	private static StringBuffer calls = new StringBuffer();

	public static class First {
		@Listener(topics="bus.test")
		@Inputs(names={"name", "count"})
		public String first(String name, Integer count) {
			calls.append("first:" + name + count + " ");
			return "one";
		}
		
		@AfterAdvice(topics="bus.test")
		public void after(final Chain chain) {
			calls.append("after ");
			chain.doLast(new Runnable() {
				public void run() {
					calls.append("last:" + chain.get());
				}
			});
		}
	}

	public static class Second {
		@Listener(topics={"bus.test", "bus.cancel"})
		public String second() {
			calls.append("second ");
			return "two";
		}

		@Listener(topics="bus.cancel")
		public void cancel(Chain chain) {
			calls.append("cancel ");
			chain.cancel();
		}

		@Listener(topics="bus.fail")
		public void fail() throws IOException {
			throw new IOException("failed");
		}
	}

	@Test
	public void runsListenersThenAfterAdviceThenDoLast() {
		Bus.addListener(new First());
		Bus.addListener(new Second());
		// Bus registrations are static and last for the JVM's life, and calls is shared, so it is
		// cleared before each announce.
		calls.setLength(0);
		Chain chain = Bus.announce("bus.test", "name", "n", "count", 3);
		// Second is added after First, so its "two" is the last non-null return, which the doLast
		// runnable and get both see.
		assertEquals("first:n3 second after last:two", calls.toString());
		assertEquals("two", chain.get());

		calls.setLength(0);
		Bus.announce("bus.cancel");
		assertEquals("second cancel ", calls.toString());

		assertNull(Bus.announce("bus.none"));
		try {
			Bus.announce("bus.fail");
			fail();
		} catch (Exception ex) {
			// The IOException arrives as itself rather than as InvocationTargetException, because
			// Chain rethrows the cause.
			assertSame(IOException.class, ex.getClass());
		}
	}
}
